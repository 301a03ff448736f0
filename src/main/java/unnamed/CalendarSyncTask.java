/*
 * Runs one of three account maintenance jobs on a timer, chosen by the mode given at construction;
 * any other mode does nothing. Mode 1 prunes old mail and purges old appointments. Mode 3 stores a
 * new calendar sync window end when it has changed and schedules the account's refresh task again
 * for about a day later. Mode 4 expands the calendar index.
 */
package unnamed;

import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.TimerTask;

final class CalendarSyncTask extends TimerTask {
    private int mode;

    public CalendarSyncTask(Account handler, int type) {
        context = handler;
        mode = -1;

        mode = type;
    }

    public final void run() {
        CalendarStore store;
        switch (mode) {
            case 1:
                context.dataStores.getMailStore().pruneOldMessages();
                // The store under id 257 may be absent, so the purge is skipped when the lookup
                // returns null.
                CalendarStore calstore = (CalendarStore) context.dataStores.getDataStore(257);
                if (calstore != null) {
                    calstore.purgeOldAppts();
                }
                break;
            case 3:
                if (context.isCalendarEnabled()) {
                    // This flag is set to true at the end of this branch, so within this task the
                    // index expansion happens on runs after the first.
                    if (context.pendingRefresh) {
                        calstore = (CalendarStore) context.dataStores.getDataStore(257);

                        if (calstore != null)
                            calstore.expandIndex(false);
                    }

                    TimeZone timezone = Validator.getTimeZone();
                    TimeZone timezone1 = timezone;

                    Date range[] = Account.getDateRange(timezone, false);
                    Date windowEnd = range[1];
                    Date storedEnd = (Date) context.serviceHandler.getValue((short) 257, 0, 3);
                    // The end dates are compared by their millisecond values. A null stored value,
                    // meaning nothing has been stored yet, also causes the new end to be written.
                    if (storedEnd == null || windowEnd.getTime() != storedEnd.getTime()) {
                        context.serviceHandler.setValue(new DateRequest((short) 257, 0, 3, windowEnd), true);
                        context.serviceHandler.setSuspended(false);
                        Logger.info("Updating Calendar Sync Window");
                    }
                    context.pendingRefresh = true;
                    // Reschedule with a random offset of up to 20 minutes either way
                    Date nextRun = Validator.nextDay(Validator.nextMidnight(timezone1).getTime(), timezone1);
                    // The delay is the time to the next run minus now, plus nextInt() % 1200000,
                    // which lies between -1199999 and 1199999 ms.
                    long l = nextRun.getTime() - System.currentTimeMillis() + (new Random().nextInt() % 1200000);
                    context.resetRefreshTask();
                    AccountManager.schedule(context.refreshTask, l);
                }
                break;
            case 4:
                if (context.isCalendarEnabled()) {
                    store = (CalendarStore) context.dataStores.getDataStore(257);
                    store.expandIndex(true);
                }
                break;

        }
    }

    /**
     * The account whose stores, service handler and refresh task are used by every mode.
     */
    private final Account context;
}
