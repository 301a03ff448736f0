/*
 * Stores an account's settings table as the setting with key 256. The table is serialized whole
 * through StreamCodec. Two instances count as equal when their tables serialize to identical
 * bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The mail service's (256) stored account setting: the account's own settings table. */
public final class ServerSettings extends AccountSetting {

    private ConnectorSettings values;

    public ServerSettings() {
        values = new ConnectorSettings();
    }

    ServerSettings(Account account) {
        // Holds the account's own table object. readFrom replaces this reference instead of
        // filling that table.
        values = account.accountSettings;
    }

    public short getKey() {
        return 256;
    }

    public Result readFrom(InputStream is) {
        try {
            // On success the decoded object replaces the current table. On IOException the
            // previous table stays in place.
            values = (ConnectorSettings) StreamCodec.readObject(new DataInputStream(is));
            return Result.OK;
        } catch (IOException e) {
            return Result.DESERIALIZATION_ERROR;
        }
    }

    public Result writeTo(OutputStream os) {
        try {
            DataOutputStream out = new DataOutputStream(os);
            StreamCodec.writeObject(out, values);
            // Pushes the DataOutputStream's bytes through to os before reporting OK.
            out.flush();
            return Result.OK;
        } catch (IOException e) {
            return Result.SERIALIZATION_ERROR;
        }
    }

    public String asString() {
        return "ServerSettings" + values;
    }

    public boolean isEqualTo(Streamable other) {
        if (!(other instanceof ServerSettings))
            return false;
        // Tables are compared by their serialized bytes, so equal content gives equality without
        // an element-by-element check.
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeTo(a);
        other.writeTo(b);
        return Validator.bytesEqual(a.toByteArray(), b.toByteArray());
    }
}
