/*
 * Checks that DateText.formatRelativeDate picks one of three DateFormatter outputs by age: time
 * only for today, weekday plus time for three days back, and the date alone for ten days back. It
 * also checks the upper-case month-and-year text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateTextTest {

    private static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance(Validator.getTimeZone());
        Validator.setTimeOfDay(cal, 12, 0, 0, 0);
        // Starting from noon in the Validator's time zone and stepping back whole days keeps each
        // date far from midnight, so its day count cannot slip. For example, 3 days gives noon
        // minus 259200000 ms.
        return new Date(cal.getTime().getTime() - days * 86400000L);
    }

    @Test
    public void relativeDates() {
        DateFormatter f = DateFormatter.getInstance();
        Date today = daysAgo(0);
        assertEquals(f.formatDateTime(today, false), DateText.formatRelativeDate(today));
        Date recent = daysAgo(3);
        assertEquals(f.formatWeekday(recent) + " " + f.formatDateTime(recent, false), DateText.formatRelativeDate(recent));
        Date old = daysAgo(10);
        assertEquals(f.formatDate(old), DateText.formatRelativeDate(old));
    }

    @Test
    public void monthRangeUsesTheUpperCaseName() {
        assertEquals("MAJ - 2009", DateText.formatMonthYear(4, 2009));
    }
}
