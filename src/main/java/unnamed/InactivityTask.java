package unnamed;

import java.util.TimerTask;

/**
 * Runs every minute while forced pending changes (mail deletes, read flags) wait; once nothing new
 * was queued for the given number of minutes, they are sent and the timer stops.
 */
final class InactivityTask extends TimerTask {
    private final long idleMillis;

    InactivityTask(int minutes) {
        // The long literal makes the product a long: 5 minutes gives 300000.
        idleMillis = minutes * 60000L;
    }

    public void run() {
        // Measured from the last queued change, so each new change puts off the send.
        if (System.currentTimeMillis() - SyncDataStore.lastActivity >= idleMillis) {
            SyncDataStore.cancelInactivityTimer();
            PendingTxLog.flush(null, true);
        }
    }
}
