package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * The quiet time of the global settings (content 0 of the first account: 3 night end, 4 night
 * start, 5 weekend end, 7 weekend day mask, 21 nights on, 22 weekends on) and the time an account
 * was last connected; read by the network state and the status row of the account list.
 */
final class QuietState {
    private static long lastConnected;

    /** Called when an account leaves the connected state. */
    static void setLastConnected(long time) {
        lastConnected = time;
    }

    static long getLastConnectedTime() {
        return lastConnected;
    }

    private static Object value(int property) {
        // Always the first account; fails when the list is empty, which isQuiet checks first.
        return ((Account) AccountManager.getAccountList().getAccounts().get(0)).serviceHandler.getValue((short) 0, 0, property);
    }

    private static int minutes(Object date) {
        return Validator.toMinutes((Date) date);
    }

    /** Days from today on that are quiet weekend days; the mask has a day's bit clear on weekends (Sunday 0x01 .. Saturday 0x40). */
    private static int weekendDays(Calendar now) {
        if (!Boolean.TRUE.equals(value(22))) {
            return 0;
        }
        // The cast assumes setting 7 holds a Short.
        int mask = ((Short) value(7)).shortValue();
        int day = now.get(Calendar.DAY_OF_WEEK) - 1;
        int days = 0;
        // Counts consecutive days from today whose bit is clear, at most 7. Mask 0x3E (Monday to
        // Friday set) on a Saturday: Saturday clear, Sunday clear, Monday set, giving 2.
        while (days < 7 && (mask & (1 << ((day + days) % 7))) == 0) {
            days++;
        }
        return days;
    }

    /** Quiet time now for the first account; never without an account. */
    static boolean isQuiet() {
        return AccountManager.getAccountList().getAccounts().size() > 0 && getQuietReason() != 0;
    }

    /** 3 on a quiet weekend day, 4 inside the night window, 0 outside quiet time. */
    static int getQuietReason() {
        Calendar now = Calendar.getInstance();
        // Weekend is checked first, so it wins over the night window.
        if (weekendDays(now) > 0) {
            return 3;
        }
        if (!Boolean.TRUE.equals(value(21))) {
            return 0;
        }
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = minutes(value(4));
        int end = minutes(value(3));
        // A start after the end crosses midnight. With start 22:00 (1320) and end 07:00 (420),
        // both 23:30 (1410) and 06:00 (360) are quiet. Equal start and end is never quiet.
        boolean inside = start <= end ? m >= start && m < end : m >= start || m < end;
        return inside ? 4 : 0;
    }

    /** A quiet weekend lasts until the first working day at the weekend end, a night until the night end. */
    static Date getQuietUntil() {
        Calendar cal = Calendar.getInstance();
        long now = System.currentTimeMillis();
        cal.setTime(new Date(now));
        int days = weekendDays(cal);
        // The weekend end while in a weekend, otherwise the night end.
        int end = minutes(value(days > 0 ? 5 : 3));
        cal.set(Calendar.HOUR_OF_DAY, end / 60);
        cal.set(Calendar.MINUTE, end % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Saturday 10:00 with 2 weekend days and end 08:00 gives Monday 08:00.
        long until = cal.getTime().getTime() + days * 86400000L;
        // An end already past today moves one day on, e.g. a night end of 07:00 asked at 23:00.
        if (until <= now) {
            until += 86400000L;
        }
        return new Date(until);
    }
}
