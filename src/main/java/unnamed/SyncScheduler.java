package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * When the next sync runs: at once (triggerSync) or after a pause once a send failed
 * (resetSchedule), for the accounts whose mail store is loaded; and how often an upload may be
 * tried again.
 */
public final class SyncScheduler {
    private static final long RETRY_PAUSE = 30000L;
    private static final int MAX_RETRIES = 3;

    /** Time of the next scheduled sync, 0 when none is scheduled. */
    public static long nextSyncTime;

    private static final Vector stores = new Vector();
    private static final Hashtable retries = new Hashtable();
    private static Timer timer;

    private SyncScheduler() {
    }

    public static void register(MailDataStore store) {
        synchronized (stores) {
            if (!stores.contains(store)) {
                stores.addElement(store);
            }
        }
    }

    public static void triggerSync() {
        // A timer task scheduled earlier is not cancelled and still runs its own triggerSync.
        nextSyncTime = 0;
        Vector list;
        // The stores are copied under the lock so submitting checks happens outside it while
        // register may still add stores.
        synchronized (stores) {
            list = new Vector(stores.size());
            for (int i = 0; i < stores.size(); i++) {
                list.addElement(stores.elementAt(i));
            }
        }
        for (int i = 0; i < list.size(); i++) {
            Account account = ((MailDataStore) list.elementAt(i)).getContext();
            // Only accounts whose status is 3 are checked. Others are skipped.
            if (account != null && account.accountStatus == 3) {
                TaskScheduler.submitCheckForUpdates(account, null);
            }
        }
    }

    public static synchronized void resetSchedule() {
        nextSyncTime = System.currentTimeMillis() + RETRY_PAUSE;
        if (timer == null) {
            // One Timer thread is shared by all schedules and created on first use.
            timer = new Timer();
        }
        // Every call adds a new task, so two failures within the pause give two syncs.
        // nextSyncTime holds the latest.
        timer.schedule(new TimerTask() {
            public void run() {
                triggerSync();
            }
        }, RETRY_PAUSE);
    }

    /** Counts a retry of the item's upload; allowed while fewer than three were made. */
    public static boolean isRetryAllowed(int accountId, int itemId, int retriesSoFar) {
        // The account is part of the key, so equal item ids of different accounts are counted
        // apart.
        String key = accountId + ":" + itemId;
        synchronized (retries) {
            Integer count = (Integer) retries.get(key);
            // The higher of the stored count and retriesSoFar, plus one (-1 means use the stored
            // count). With stored 1 and retriesSoFar 2, n is 3 and the retry is allowed. The next
            // call gives 4, returns false and removes the key, so counting then starts at 1 again.
            int n = Math.max(count == null ? 0 : count.intValue(), retriesSoFar) + 1;
            if (n > MAX_RETRIES) {
                retries.remove(key);
                return false;
            }
            retries.put(key, new Integer(n));
            return true;
        }
    }

    /** The relay asked to send the item again later: a sync is scheduled while retries are left. */
    public static void addItem(TransferSession item, Account account) {
        if (isRetryAllowed(account.accountId, item.getNativeId(), -1)) {
            resetSchedule();
        }
    }

    /** The item is gone: its retries are forgotten. */
    public static void removeItem(int accountId, int content, int itemId) {
        synchronized (retries) {
            retries.remove(accountId + ":" + itemId);
        }
        // content is used only for the log message.
        Logger.notice("[SS] retries of " + ConnectionManager.describeService((short) content) + " item " + itemId
                + " dropped");
    }
}
