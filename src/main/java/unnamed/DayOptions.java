package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Calendar settings of an account: how many days back and ahead of today the phone keeps, and the
 * day counts the settings page offers for each.
 */
public final class DayOptions extends AccountSetting {
    static final Integer DEFAULT = new Integer(14);
    /**
     * Day counts offered on the settings page; backward starts at 0, forward at 1.
     */
    static final int[] FORWARD = { 1, 3, 7, 14, 30, 60, 90 };
    static final int[] BACKWARD = { 0, 1, 3, 7, 14, 30 };

    private int daysBack;
    /**
     * A new instance, or an account without service 257, keeps 0 days back and 14 ahead.
     */
    private int daysAhead = DEFAULT.intValue();

    public DayOptions() {
    }

    /** Takes the account's current window: setting 1 holds the days back plus one, setting -2 the days ahead. */
    DayOptions(Account account) {
        AccountStore calendar = account.getService((short) 257);
        if (calendar != null) {
            Object back = calendar.lookup(0, 1);
            Object ahead = calendar.lookup(0, -2);
            if (back != null)
                daysBack = ((Integer) back).intValue() - 1;
            if (ahead != null)
                daysAhead = ((Integer) ahead).intValue();
        }
    }

    public final short getKey() {
        return 257;
    }

    public final Result readFrom(InputStream is) {
        try {
            DataInputStream in = new DataInputStream(is);
            // Order must match writeTo: days back, then days ahead, each a 4-byte big-endian int.
            daysBack = in.readInt();
            daysAhead = in.readInt();
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    public final Result writeTo(OutputStream os) {
        try {
            DataOutputStream out = new DataOutputStream(os);
            out.writeInt(daysBack);
            out.writeInt(daysAhead);
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    public final String asString() {
        return daysBack + "/" + daysAhead;
    }

    public final boolean isEqualTo(Streamable other) {
        // Compares the "back/ahead" texts, so two instances with 7 back and 30 ahead both give
        // "7/30" and match.
        return other instanceof DayOptions && asString().equals(other.asString());
    }
}
