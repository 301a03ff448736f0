/*
 * Holds a set of integer-keyed mail property values and moves them to and from a stream. writeTo
 * writes a count, then each key followed by its value through StreamCodec; readFrom clears the map
 * and reads the same layout back. asString renders the pairs as key=value; in index order, and
 * isEqualTo compares two instances by that text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The version of a mail item: the mail properties the client changes (1054724 unread,
 * 1054752 flag), each a Boolean.
 */
public final class PropertyChange extends ItemValue {
    public final ConnectorSettings properties = new ConnectorSettings(2);

    public PropertyChange() {
    }

    public void setUnread(boolean unread) {
        properties.put(1054724, unread ? BoolValues.TRUE : BoolValues.FALSE);
    }

    public Result readFrom(InputStream is) {
        DataInputStream in = new DataInputStream(is);
        try {
            // Cleared first so a read replaces the pairs rather than merging into them. A stream
            // that ends midway returns READ_FAILED and keeps the pairs read so far.
            properties.clear();
            for (int n = in.readInt(); n > 0; n--) {
                int key = in.readInt();
                properties.put(key, StreamCodec.readObject(in));
            }
        } catch (IOException e) {
            return Result.READ_FAILED;
        }
        return Result.OK;
    }

    public Result writeTo(OutputStream os) {
        DataOutputStream out = new DataOutputStream(os);
        try {
            out.writeInt(properties.size());
            for (int i = 0; i < properties.size(); i++) {
                out.writeInt(properties.keyAt(i));
                StreamCodec.writeObject(out, properties.valueAt(i));
            }
            out.flush();
        } catch (IOException e) {
            return Result.WRITE_FAILED;
        }
        return Result.OK;
    }

    public String asString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < properties.size(); i++) {
            sb.append(properties.keyAt(i)).append('=').append(properties.valueAt(i)).append(';');
        }
        return sb.toString();
    }

    public boolean isEqualTo(Streamable other) {
        // Two changes are equal when their key=value text matches, so values are compared through
        // their toString.
        return other instanceof PropertyChange && asString().equals(other.asString());
    }
}
