/*
 * Holds one long time as an item value that writes and reads itself as 8 bytes through
 * DataOutputStream and DataInputStream, returning IO_ERROR instead of throwing. Two stamps are
 * equal only when their times match exactly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Version of a calendar item as the sync map keeps it: the time of its last local change.
 */
public final class TimeStamp extends ItemValue {
    private long time;

    public TimeStamp() {
    }

    TimeStamp(long time) {
        this.time = time;
    }

    public final Result readFrom(InputStream is) {
        try {
            // A stream with fewer than 8 bytes throws EOFException, an IOException, so the result
            // is IO_ERROR and time keeps its old value.
            time = new DataInputStream(is).readLong();
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    public final Result writeTo(OutputStream os) {
        try {
            new DataOutputStream(os).writeLong(time);
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    public final String asString() {
        return Long.toString(time);
    }

    public final boolean isEqualTo(Streamable other) {
        return other instanceof TimeStamp && ((TimeStamp) other).time == time;
    }
}
