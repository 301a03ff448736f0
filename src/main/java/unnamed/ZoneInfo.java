/*
 * Keeps a time zone id under key 1 of a property set and derives fixed-offset zones from it: the
 * standard zone at the raw offset and the daylight zone at the highest offset sampled over the
 * year. zoneFor and isDaylightTime both compare the zone's offset at a calendar time with its raw
 * offset. A missing id falls back to "GMT".
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time zone of a calendar item (property 1055771), kept as the zone id under key 1 so it is stored
 * like any other property set. Resolves the zone in force at a given local time.
 */
public final class ZoneInfo extends ConnectorSettings {

    public ZoneInfo() {
    }

    public ZoneInfo(TimeZone zone) {
        put(1, zone.getID());
    }

    public ZoneInfo(ConnectorSettings raw) {
        super(raw);
    }

    private TimeZone zone() {
        return TimeZone.getTimeZone(getString(1, "GMT"));
    }

    public final TimeZone zoneFor(Date date) {
        TimeZone zone = zone();
        Calendar cal = Calendar.getInstance(zone);
        cal.setTime(date);
        // Any offset other than the raw one counts as daylight time, so the fixed daylight zone is
        // returned.
        return offsetAt(zone, cal) != zone.getRawOffset() ? getDaylightZone() : getStandardZone();
    }

    /** month is 0-based, as Calendar.MONTH. */
    public final boolean isDaylightTime(int year, int month, int day, int hour, int minute) {
        TimeZone zone = zone();
        Calendar cal = Calendar.getInstance(zone);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return offsetAt(zone, cal) != zone.getRawOffset();
    }

    private static int offsetAt(TimeZone zone, Calendar cal) {
        // Era 1 is AD; the last argument is milliseconds into the day, so 14:30:00 becomes
        // (14*60+30)*60*1000 = 52,200,000.
        return zone.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.DAY_OF_WEEK), ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60
                        + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND));
    }

    /** A fixed zone at the largest offset the zone takes in the current year. */
    public final TimeZone getDaylightZone() {
        TimeZone zone = zone();
        // A zone without daylight rules gives the same fixed zone as getStandardZone.
        if (!zone.useDaylightTime())
            return getStandardZone();
        // The calendar starts at the current time, so only the month and day change and the year
        // sampled is the current one.
        Calendar cal = Calendar.getInstance(zone);
        int max = zone.getRawOffset();
        // Samples the 15th of each month: a zone at +1:00 in winter and +2:00 in summer yields
        // GMT+2:00.
        for (int month = 0; month < 12; month++) {
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, 15);
            max = Math.max(max, offsetAt(zone, cal));
        }
        return fixedZone(max);
    }

    public final TimeZone getStandardZone() {
        return fixedZone(zone().getRawOffset());
    }

    private static TimeZone fixedZone(int offset) {
        // The id is built from whole minutes: an offset of -12,600,000 ms is 210 minutes, giving
        // "GMT-3:30".
        int minutes = Math.abs(offset) / 60000;
        StringBuffer id = new StringBuffer("GMT").append(offset < 0 ? '-' : '+').append(minutes / 60).append(':');
        // Pads minutes below 10, so 5 minutes becomes ":05".
        if (minutes % 60 < 10)
            id.append('0');
        return TimeZone.getTimeZone(id.append(minutes % 60).toString());
    }

    public final boolean sameZone(ZoneInfo other) {
        // Compares only the stored ids, so two different ids that share the same rules still count
        // as different zones.
        return other != null && getString(1, "GMT").equals(other.getString(1, "GMT"));
    }
}
