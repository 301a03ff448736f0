/*
 * Holds a contact's vCard text as a sync-map item value, stored as one modified-UTF-8 string.
 * Stream errors are reported as Result.IO_ERROR rather than thrown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Version of a synced contact as the sync map keeps it: the contact's vCard text.
 */
public final class ContactData extends ItemValue {
    private String vCard;

    public ContactData() {
    }

    ContactData(String vCard) {
        this.vCard = vCard;
    }

    public final Result readFrom(InputStream is) {
        try {
            vCard = new DataInputStream(is).readUTF();
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    public final Result writeTo(OutputStream os) {
        try {
            // A null vCard is written as the empty string, so reading it back yields "" rather
            // than null.
            new DataOutputStream(os).writeUTF(vCard != null ? vCard : "");
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    public final String asString() {
        return vCard;
    }

    public final boolean isEqualTo(Streamable other) {
        // Equality is the exact vCard text, compared case-sensitively.
        return other instanceof ContactData && asString().equals(((ContactData) other).asString());
    }
}
