/*
 * A three-byte stream record: the id as a big-endian short, then the state byte. readFrom reads
 * the fields in the same order writeTo writes them. Equality and text use both fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** One service in a service advertisement: the service id and its state (-1 none, 0 off, 1 on). */
public final class ServiceEntry implements Streamable {

    private short id;

    private byte value;

    public ServiceEntry() {
    }

    public ServiceEntry(short id, byte value) {
        this.id = id;
        this.value = value;
    }

    public short getId() {
        return id;
    }

    public byte getValue() {
        return value;
    }

    public Result readFrom(InputStream is) {
        try {
            DataInputStream in = new DataInputStream(is);
            id = in.readShort();
            // If this read fails, id already holds the new value while value keeps the old one.
            value = in.readByte();
            return Result.OK;
        } catch (IOException e) {
            return Result.READ_FAILED;
        }
    }

    public Result writeTo(OutputStream os) {
        try {
            DataOutputStream out = new DataOutputStream(os);
            out.writeShort(id);
            out.writeByte(value);
            // Flushing passes the three bytes through to os before OK is returned.
            out.flush();
            return Result.OK;
        } catch (IOException e) {
            return Result.WRITE_FAILED;
        }
    }

    public String asString() {
        // For example, id 5 with state -1 prints "5=-1".
        return id + "=" + value;
    }

    public boolean isEqualTo(Streamable other) {
        // Entries are equal only when both the id and the state match.
        return other instanceof ServiceEntry && ((ServiceEntry) other).id == id && ((ServiceEntry) other).value == value;
    }
}
