package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers: boolean boxing, text checks, stream closing, background threads and day arithmetic.
 */
public final class Validator {

    /**
     * Indexed by the 0-based month as Calendar.MONTH uses it; February's 29th day is added only in
     * daysInMonth.
     */
    private static final int[] MONTH_DAYS = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    private Validator() {
    }

    public static Boolean toBooleanObject(boolean b) {
        return b ? BoolValues.TRUE : BoolValues.FALSE;
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    public static Thread startThread(Runnable task) {
        Thread t = new Thread(task);
        t.start();
        return t;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * A local part and a domain with a dot inside it, no blanks, exactly one '@'.
     */
    public static boolean isValidEmail(String s) {
        // Null or any blank anywhere fails before the '@' checks.
        if (s == null || s.indexOf(' ') >= 0) {
            return false;
        }
        int at = s.indexOf('@');
        // at <= 0 rejects a missing '@' (-1) and an empty local part ("@b.c"); the second search
        // rejects a second '@'.
        if (at <= 0 || s.indexOf('@', at + 1) >= 0) {
            return false;
        }
        int dot = s.lastIndexOf('.');
        return dot > at + 1 && dot < s.length() - 1;
    }

    /**
     * A host name, optionally followed by ':' and a port number of 1 to 5 digits.
     */
    public static boolean isValidServer(String s) {
        // isEmpty covers both null and "".
        if (isEmpty(s) || s.indexOf(' ') >= 0) {
            return false;
        }
        int colon = s.indexOf(':');
        if (colon < 0) {
            // Without a colon, any non-blank text counts as a host.
            return true;
        }
        // Rejects ":80", "host:" and ports over 5 digits; only the digit count is limited, so
        // "host:99999" passes.
        if (colon == 0 || colon == s.length() - 1 || s.length() - colon - 1 > 5) {
            return false;
        }
        // Only the first colon is searched, so a later colon fails here as a non-digit.
        for (int i = colon + 1; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int nextDigitIndex(String s, int from) {
        // Returns -1 when from is at or past the end; a negative from makes charAt throw.
        // Character.isDigit also accepts non-ASCII digits.
        for (int i = from; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        // Two nulls are equal; one null is never equal to an array.
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Minutes since midnight of a stored time of day: its milliseconds are the offset into the day, read as GMT.
     */
    public static int toMinutes(Date date) {
        // Reading in GMT keeps the default zone from shifting the offset: 5,400,000 ms gives 90.
        // Seconds are dropped, and a value past one day wraps (25 h gives 60).
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger.debug("close failed", e);
            }
        }
    }

    public static void finish(DataOutputStream out) {
        try {
            // Unlike closeQuietly, out must not be null here.
            out.flush();
            out.close();
        } catch (IOException e) {
            Logger.debug("close failed", e);
        }
    }

    /**
     * Midnight at the start of the day of the date (of now if null), in the default zone.
     */
    public static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance(getTimeZone());
        cal.setTime(date == null ? new Date() : date);
        truncateToDay(cal);
        return cal.getTime();
    }

    public static void truncateToDay(Calendar cal) {
        setTimeOfDay(cal, 0, 0, 0, 0);
    }

    /**
     * Midnight at the start of the day after the time, in the zone.
     */
    public static Date nextDay(long time, TimeZone zone) {
        Calendar cal = Calendar.getInstance(zone);
        cal.setTime(new Date(time));
        truncateToDay(cal);
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // The rollover is done by hand: day 31 of month 11 becomes day 1 of month 0 of the next
        // year.
        if (day < daysInMonth(month, year)) {
            day++;
        } else {
            day = 1;
            if (++month > 11) {
                month = 0;
                year++;
            }
        }
        // Building from fields keeps the result at midnight on days of 23 or 25 hours, where
        // adding 24 h would not.
        return buildDate(year, month, day, 0, 0, 0, 0, zone);
    }

    /**
     * The day of the calendar as yyyymmdd.
     */
    public static int dayKey(Calendar cal) {
        // MONTH is 0-based, hence the +1; keys of different days differ and sort in day order.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
    }

    /**
     * Whether the two times fall on different days in the zone.
     */
    public static boolean spansDays(Date start, Date end, TimeZone zone) {
        // One calendar serves both times, so both are read in the same zone.
        Calendar cal = Calendar.getInstance(zone);
        cal.setTime(start);
        int first = dayKey(cal);
        cal.setTime(end);
        return dayKey(cal) != first;
    }

    /**
     * The next midnight from now in the zone.
     */
    public static Date nextMidnight(TimeZone zone) {
        return nextDay(System.currentTimeMillis(), zone);
    }

    public static void setTimeOfDay(Calendar cal, int hour, int minute, int second, int ms) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, ms);
    }

    /**
     * Days in the month (0-based) of the year.
     */
    public static int daysInMonth(int month, int year) {
        // Gregorian rule: 1900 gives 28, 2000 gives 29.
        if (month == 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
            return 29;
        }
        // A month outside 0..11 throws ArrayIndexOutOfBoundsException.
        return MONTH_DAYS[month];
    }

    /**
     * Days from the first date to the second (months 0-based); negative when the second is earlier.
     */
    public static int daysBetween(int month1, int day1, int year1, int month2, int day2, int year2) {
        return dayNumber(year2, month2, day2) - dayNumber(year1, month1, day1);
    }

    /**
     * Whole months from the first month to the second (months 0-based).
     */
    public static int daysBetweenMonths(int month1, int year1, int month2, int year2) {
        // The result is a count of months: month 10 of year 1 to month 1 of year 2 gives 3.
        return (year2 - year1) * 12 + month2 - month1;
    }

    public static Date buildDate(int year, int month, int day, int hour, int minute, int second, int ms,
            TimeZone zone) {
        Calendar cal = Calendar.getInstance(zone);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        // All seven fields are set, so nothing of the current time left by getInstance remains;
        // the lenient calendar rolls overflow, so day 32 of month 0 gives day 1 of month 1.
        setTimeOfDay(cal, hour, minute, second, ms);
        return cal.getTime();
    }

    /**
     * Days since 1 March of year 0 in the proleptic Gregorian calendar.
     */
    private static int dayNumber(int year, int month, int day) {
        int m = month + 1;
        if (m < 3) {
            // January and February count as months 13 and 14 of the year before, so the leap day
            // falls at the end of the counted year.
            year--;
            m += 12;
        }
        // (153 * (m - 3) + 2) / 5 is the days before month m counted from March: 0 for March, 31
        // for April, 337 for February.
        return 365 * year + year / 4 - year / 100 + year / 400 + (153 * (m - 3) + 2) / 5 + day - 1;
    }
}
