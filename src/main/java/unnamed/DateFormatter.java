/*
 * Builds Swedish weekday names and fixed-layout date and time texts from a Date. Each method reads
 * its fields through a new Calendar set to the zone Validator.getTimeZone returns, so no calendar
 * state is shared between calls or callers of the single instance from getInstance.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Swedish date and time texts in the default time zone.
 */
public final class DateFormatter {

    private static final String[] WEEKDAYS = { "s\u00f6ndag", "m\u00e5ndag", "tisdag", "onsdag", "torsdag",
            "fredag", "l\u00f6rdag" };

    private static final DateFormatter instance = new DateFormatter();

    public static DateFormatter getInstance() {
        return instance;
    }

    /**
     * A new Calendar per call keeps the shared instance free of mutable state between calls.
     */
    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance(Validator.getTimeZone());
        cal.setTime(date);
        return cal;
    }

    /**
     * Pads values below 10 to two digits: 5 becomes "05" and 14 stays "14".
     */
    private static void appendTwoDigits(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        sb.append(n);
    }

    public String formatWeekday(Date date) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
        // WEEKDAYS from its first entry; Saturday gives 7 - 1 = 6, the last entry.
        return WEEKDAYS[calendar(date).get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** "2009-03-14" */
    public String formatDate(Date date) {
        Calendar cal = calendar(date);
        StringBuffer sb = new StringBuffer().append(cal.get(Calendar.YEAR)).append('-');
        // Calendar months count from 0, so month field 2 is written as "03".
        appendTwoDigits(sb, cal.get(Calendar.MONTH) + 1);
        sb.append('-');
        appendTwoDigits(sb, cal.get(Calendar.DATE));
        return sb.toString();
    }

    /** "14/3" */
    public String formatShortDate(Date date) {
        Calendar cal = calendar(date);
        // Neither part is padded here, so a day field of 5 and a month field of 0 give "5/1".
        return new StringBuffer().append(cal.get(Calendar.DATE)).append('/').append(cal.get(Calendar.MONTH) + 1)
                .toString();
    }

    /** "14:05", or "14:05:09" with seconds */
    public String formatTime(Date date, boolean seconds) {
        Calendar cal = calendar(date);
        StringBuffer sb = new StringBuffer();
        // HOUR_OF_DAY is the 24-hour clock, so 2 in the afternoon is written "14".
        appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwoDigits(sb, cal.get(Calendar.MINUTE));
        if (seconds) {
            sb.append(':');
            appendTwoDigits(sb, cal.get(Calendar.SECOND));
        }
        return sb.toString();
    }

    public String formatDateTime(Date date, boolean seconds) {
        return formatDate(date) + " " + formatTime(date, seconds);
    }

    public String formatNumber(int n) {
        return String.valueOf(n);
    }
}
