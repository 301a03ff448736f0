/*
 * Checks the calendar store against one registered test account: single events, weekly and daily
 * series with an edited and an excluded occurrence, reminders, and widening of the indexed window.
 * Each test starts from emptied record stores, adds messages through addItem, and reads back
 * through day lists, busy days or a 14-day listing. All dates come from at(), so every check uses
 * the same zone and day boundaries. Settings live in a static object shared by all tests, so tests
 * that change the window put its values back in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalendarStoreTest {
    private static final int ACCOUNT = 7;
    /**
     * Fetched once per test instance, so at(), the day lists and the busy-day keys all use the
     * same zone and agree on where a day begins.
     */
    private final TimeZone zone = Validator.getTimeZone();
    private CalendarStore store;

    @BeforeClass
    public static void up() {
        Emulator.start();
        AccountManager.settings = new Settings();
    }

    @Before
    public void setUp() {
        // Both record stores of the account are deleted before each test, so records added by an
        // earlier test never appear in a later list.
        RecordStore.deleteStore(12, ACCOUNT);
        RecordStore.deleteStore(13, ACCOUNT);
        Account account = new Account("Kalender");
        account.accountId = ACCOUNT;
        account.serviceValues.put(257, new Byte((byte) 1));
        account.serviceHandler = new SettingsStore(account, null);
        account.serviceHandler.setValue(new DateRequest((short) 257, 0, -1, Boolean.TRUE), false);
        AccountManager.settings.accounts.register(account);
        store = new CalendarStore(new SyncDataStore(account));
        // Loaded only after the account is registered, because the store is built on that account.
        store.load();
    }

    /** hour:00 on the day that is days after today. */
    private Date at(int days, int hour) {
        // Starts from Validator's day start, moves by whole calendar days in the test zone and
        // then sets only the hour; at(3, 0) is the start of the day three days ahead, and negative
        // days go back.
        Calendar cal = Calendar.getInstance(zone);
        cal.setTime(Validator.startOfDay(null));
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return cal.getTime();
    }

    private static Message event(String subject, Date start, Date end) {
        Message m = new Message();
        m.put(1055745, subject);
        m.setStart(start);
        m.setEnd(end);
        return m;
    }

    private ItemKey add(Message m) {
        ItemKey[] key = new ItemKey[1];
        assertEquals(Result.OK, store.addItem(new FolderKey(0), m, key, new ItemValue[1]));
        return key[0];
    }

    /** Weekly on the weekdays of day 1 and day 2 at 09:00; day 2 moved to 15:00, day 8 excluded. */
    private ItemKey addSeries() {
        Calendar cal = Calendar.getInstance(zone);
        cal.setTime(at(1, 9));
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so day1 is 0 to 6 and serves as a bit position.
        int day1 = cal.get(Calendar.DAY_OF_WEEK) - 1;
        RecurrenceRule rule = new RecurrenceRule();
        rule.put(1055844, new Integer(1));
        // The modulo wraps the second weekday from Saturday to Sunday: if day 1 is a Saturday,
        // day1 is 6 and the mask is 64 | 1 = 65.
        rule.put(1055845, new Short((short) ((1 << day1) | (1 << (day1 + 1) % 7))));
        rule.put(1055849, new Integer(1));
        Message series = event("Veckom\u00f6te", at(1, 9), at(1, 10));
        series.put(1055769, rule);
        series.put(1055771, new ZoneInfo(zone));
        series.put(1055772, Boolean.TRUE);
        Message moved = event("Flyttat", at(2, 15), at(2, 16));
        // Carries the 09:00 start of the day-2 occurrence that this 15:00 copy replaces.
        moved.put(1055766, at(2, 9));
        ObjectSet exceptions = new ObjectSet();
        exceptions.add(moved);
        series.put(1055770, exceptions);
        ObjectSet excluded = new ObjectSet();
        // Excluded by its 09:00 start, so day 8 drops out while day 9, the second weekday a week
        // later, remains.
        excluded.add(at(8, 9));
        series.put(1055768, excluded);
        return add(series);
    }

    private String occurrences() {
        // Lists from the start of today to the start of day 14 and labels each occurrence by its
        // start; an unexpected start is written as ? plus its milliseconds so a failure shows the
        // real value.
        ObjectSet list = store.getAppts(at(0, 0), at(14, 0));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            Message m = (Message) list.elementAt(i);
            long start = m.getDate(1055749).getTime();
            sb.append(start == at(1, 9).getTime() ? "d1" : start == at(2, 15).getTime() ? "d2@15"
                    : start == at(8, 9).getTime() ? "d8" : start == at(9, 9).getTime() ? "d9" : "?" + start);
            sb.append(' ').append(m.getString(1055745, null)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void addedEventShowsInDayListAndBusyDays() {
        add(event("Lunch", at(3, 12), at(3, 13)));
        ObjectSet day = store.getApptsForDay(at(3, 0), zone);
        assertEquals(1, day.size());
        assertEquals("Lunch", ((Message) day.elementAt(0)).getString(1055745, null));
        assertEquals(0, store.getApptsForDay(at(4, 0), zone).size());
        ConnectorSettings busy = store.getBusyDays(zone);
        Calendar cal = Calendar.getInstance(zone);
        cal.setTime(at(3, 0));
        // The key is built by Validator.dayKey from a calendar in the same zone, the same way busy
        // days are keyed.
        assertTrue(busy.containsKey(Validator.dayKey(cal)));
        cal.setTime(at(4, 0));
        assertFalse(busy.containsKey(Validator.dayKey(cal)));
    }

    @Test
    public void dayListHoldsEventsOverlappingTheDayOnly() {
        add(event("Konferens", at(2, 8), at(5, 17)));
        add(event("Kv\u00e4ll", at(3, 20), at(4, 0)));
        add(event("Kort", at(4, 9), at(4, 10)));
        // Day 3 holds Konferens and Kväll. Kväll ends exactly at midnight, so it is not counted on
        // day 4, which holds Konferens and Kort in order of start.
        assertEquals(2, store.getApptsForDay(at(3, 0), zone).size());
        ObjectSet day4 = store.getApptsForDay(at(4, 0), zone);
        assertEquals(2, day4.size());
        assertEquals("Konferens", ((Message) day4.elementAt(0)).getString(1055745, null));
        assertEquals("Kort", ((Message) day4.elementAt(1)).getString(1055745, null));
    }

    @Test
    public void weeklySeriesExpandsWithExceptionAndExclusion() {
        addSeries();
        // Days 1, 2, 8 and 9 fall on the two weekdays inside the window. Day 2 appears at 15:00
        // under the exception's subject, and day 8 is left out.
        assertEquals("d1 Veckom\u00f6te;d2@15 Flyttat;d9 Veckom\u00f6te;", occurrences());
    }

    @Test
    public void deletingOneOccurrenceKeepsTheOthers() {
        addSeries();
        Message d9 = (Message) store.getApptsForDay(at(9, 0), zone).elementAt(0);
        // Removes just the day-9 occurrence, while the rest of the series and its moved exception
        // stay listed.
        store.removeAppt(d9, false);
        assertEquals("d1 Veckom\u00f6te;d2@15 Flyttat;", occurrences());
        assertEquals(0, store.getApptsForDay(at(9, 0), zone).size());
    }

    @Test
    public void reminderIsStoredForFutureOccurrenceAndRemovedWithIt() {
        Message m = event("Tandl\u00e4kare", at(2, 10), at(2, 11));
        m.put(1055755, Boolean.TRUE);
        m.put(1055756, new Integer(15));
        // Cleared first, so nextReminderTime reflects only the event added below.
        PendingStore.instance.clearReminders(ACCOUNT, false);
        ItemKey key = add(m);
        assertTrue(PendingStore.instance.nextReminderTime() > System.currentTimeMillis());
        assertEquals(Result.OK, store.deleteItem(new FolderKey(0), key));
        // Zero shows that no reminder is left once the event is deleted.
        assertEquals(0L, PendingStore.instance.nextReminderTime());
        assertNull(store.getAppt(((ContactKey) key).getNativeId()));
    }

    @Test
    public void windowWidenedBackThenAheadIndexesEachDailyOccurrenceOnce() {
        RecurrenceRule daily = new RecurrenceRule();
        daily.put(1055844, new Integer(0));
        daily.put(1055849, new Integer(1));
        // The series starts five days ago, so the widened window, not the series start, decides
        // the first indexed day.
        Message series = event("Morgonm\u00f6te", at(-5, 8), at(-5, 9));
        series.put(1055769, daily);
        series.put(1055771, new ZoneInfo(zone));
        series.put(1055772, Boolean.TRUE);
        add(series);
        AccountStore calendar = AccountManager.getAccountList().getFirst().getService((short) 257);
        try {
            // The index is widened backwards first and then forwards. Each day from -3 to 15 must
            // then hold exactly one occurrence, so neither widening indexes an occurrence twice.
            calendar.dispatchChange(0, 1, new Integer(3 + 1), false); // 3 days back (stored plus one)
            store.expandIndex(true);
            calendar.dispatchChange(0, -2, new Integer(16), false); // 16 days ahead
            store.expandIndex(false);
            for (int d = -3; d < 16; d++)
                assertEquals("day " + d, 1, store.getApptsForDay(at(d, 0), zone).size());
        } finally {
            // These settings are static and shared by every test, so back and ahead are reset to 1
            // and 14 even when an assertion fails.
            calendar.dispatchChange(0, 1, new Integer(1), false);
            calendar.dispatchChange(0, -2, new Integer(14), false);
        }
    }

    @Test
    public void anEditedOccurrenceKeepsTheNextWideningFromIndexingTheLaterOnesAgain() {
        RecurrenceRule daily = new RecurrenceRule();
        daily.put(1055844, new Integer(0));
        daily.put(1055849, new Integer(1));
        Message series = event("Lunchpass", at(1, 12), at(1, 13));
        series.put(1055769, daily);
        series.put(1055771, new ZoneInfo(zone));
        series.put(1055772, Boolean.TRUE);
        add(series);
        // Edits the day-3 occurrence of a daily series. The later widening must still leave
        // exactly one entry on each day from 1 to 15.
        Message third = (Message) store.getApptsForDay(at(3, 0), zone).elementAt(0);
        third.put(1055745, "Lunchm\u00f6te");
        store.updateAppt(third, false); // index and record change; the result is the missing sync map of this store
        AccountStore calendar = AccountManager.getAccountList().getFirst().getService((short) 257);
        try {
            calendar.dispatchChange(0, -2, new Integer(16), false); // 16 days ahead
            store.expandIndex(false);
            for (int d = 1; d < 16; d++)
                assertEquals("day " + d, 1, store.getApptsForDay(at(d, 0), zone).size());
        } finally {
            calendar.dispatchChange(0, -2, new Integer(14), false);
        }
    }
}
