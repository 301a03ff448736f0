package unnamed;

/**
 * Sends the pending changes of every account, waits for the sends to finish (at most
 * TIMEOUT ms) and then exits.
 */
final class ConfirmTask implements Runnable, ChangeListener {

    static final long TIMEOUT = 60000L;

    private int open;

    ConfirmTask(ProgressCommandHandler owner) {
    }

    public void run() {
        int[] ids = TaskScheduler.submitRefreshAll(this, false);
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (this) {
            // Zero ids are not counted. A finish arriving before this count takes open below zero,
            // and the count nets it out.
            for (int i = 0; i < ids.length; i++)
                if (ids[i] != 0)
                    open++;
            long left;
            while (open > 0 && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // Runs whether all sends finished, time ran out or the wait was interrupted.
        AccountManager.shutdown(true, MailApp.getWakeupFlag());
    }

    public synchronized void onTaskFinished(Task task, Result result) {
        open--;
        notifyAll();
    }
}
