package unnamed;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class RecurrenceRuleTest {

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private static Date date(int y, int m, int d) {
        // Months are 1-based here and 0-based for the builder; every date is at 10:30 GMT.
        return Validator.buildDate(y, m - 1, d, 10, 30, 0, 0, GMT);
    }

    private static RecurrenceRule rule(int type, int interval) {
        RecurrenceRule r = new RecurrenceRule();
        r.put(1055844, new Integer(type));
        r.put(1055849, new Integer(interval));
        return r;
    }

    private static Date occurrence(RecurrenceRule r, Date start, Date from, int n) {
        boolean[] dirty = new boolean[1];
        // n counts occurrences from 1, with the start as the first; a plain lookup must leave
        // dirty false.
        Date d = r.getOccurrence(start, from, new ZoneInfo(GMT), n, dirty, new TimeZone[1]);
        assertFalse(dirty[0]);
        return d;
    }

    @Test
    public void dailyEverySecondDay() {
        // Every second day from 1 January: the 1st, 3rd, then 5th.
        assertEquals(date(2024, 1, 5), occurrence(rule(0, 2), date(2024, 1, 1), date(2024, 1, 1), 3));
    }

    @Test
    public void weeklyOnMondayAndWednesday() {
        RecurrenceRule r = rule(1, 1);
        r.put(1055845, new Short((short) (2 | 8)));
        // 1 January 2024 is a Monday: the 1st, the 3rd, then Monday the 8th.
        assertEquals(date(2024, 1, 8), occurrence(r, date(2024, 1, 1), date(2024, 1, 1), 3));
    }

    @Test
    public void monthlyOnSecondTuesday() {
        RecurrenceRule r = rule(2, 1);
        r.put(1055845, new Short((short) 4));
        r.put(1055848, new Short((short) 2));
        // Searching from 10 January, after the second Tuesday of January (the 9th), gives
        // February's: the 6th, then the 13th.
        assertEquals(date(2024, 2, 13), occurrence(r, date(2024, 1, 9), date(2024, 1, 10), 1));
    }

    @Test
    public void yearlyEverySecondYearSkipsTheYearBetween() {
        RecurrenceRule r = rule(3, 2);
        r.put(1055846, new Short((short) 15));
        r.put(1055847, new Short((short) 3));
        // From the day after 15 March 2024, interval 2 skips 2025.
        assertEquals(date(2026, 3, 15), occurrence(r, date(2024, 3, 15), date(2024, 3, 16), 1));
    }

    @Test
    public void countLimitFlagsTheRequest() {
        RecurrenceRule r = rule(0, 1);
        r.put(1055851, new Integer(2));
        boolean[] dirty = new boolean[1];
        Date from = date(2024, 1, 1);
        // A third occurrence of a two-count rule returns from itself and sets dirty.
        assertSame(from, r.getOccurrence(from, from, new ZoneInfo(GMT), 3, dirty, new TimeZone[1]));
        assertTrue(dirty[0]);
    }

    @Test
    public void rulesDifferingOnlyInTheirEndDoNotMatch() {
        RecurrenceRule a = rule(1, 1);
        RecurrenceRule b = rule(1, 1);
        assertTrue(a.sameAs(b));
        b.put(1055852, date(2025, 1, 1));
        assertFalse(a.sameAs(b));
    }

    @Test
    public void everySecondWeekOnAWeekdayBeforeTheStartWeekday() {
        RecurrenceRule r = rule(1, 2);
        r.put(1055845, new Short((short) (2 | 8)));
        // starts on Wednesday 3 January: Monday 8 January lies in the week between
        assertEquals(date(2024, 1, 15), occurrence(r, date(2024, 1, 3), date(2024, 1, 4), 1));
        // The second occurrence is Wednesday the 17th of that week.
        assertEquals(date(2024, 1, 17), occurrence(r, date(2024, 1, 3), date(2024, 1, 4), 2));
    }
}
