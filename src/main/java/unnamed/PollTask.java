package unnamed;

import java.util.TimerTask;

/**
 * The per-minute tick: off the relay while quiet time lasts and back on when it ends, the
 * inactivity lock while access control (setting 0/0/9) is on, and the automatic close of an app
 * left in the background (property 12 closeOnIdle) when nothing waits to be sent.
 */
final class PollTask extends TimerTask {

    private final MailApp app;
    private boolean quiet;

    PollTask(MailApp app) {
        this.app = app;
    }

    public void run() {
        if (app.exiting)
            return;
        // The previous tick's state, so a full refresh is submitted only once, on the tick where
        // quiet time ends.
        boolean wasQuiet = quiet;
        quiet = QuietState.isQuiet();
        // Repeated on every quiet tick, not only when quiet time starts.
        if (quiet)
            AccountManager.getConnectionAdapter().disconnect(null, true);
        else if (wasQuiet)
            TaskScheduler.submitRefreshAll(null, true);
        Object lock = SettingsStore.get(new Z7Setting((short) 0, 0, 9));
        if (lock instanceof Boolean && ((Boolean) lock).booleanValue())
            app.checkInactivity();
        // The cast assumes property 12 holds a Boolean or nothing.
        Boolean closeOnIdle = (Boolean) AccountManager.getProperties().get(12);
        // Closes only when hidden, with no inactivity timer running and the app agreeing.
        if (closeOnIdle != null && closeOnIdle.booleanValue() && !app.isDisplayShown()
                && SyncDataStore.inactivityTimer == null && app.canAutoShutdown()) {
            Logger.notice("SDCC Auto shutdown");
            AccountManager.shutdown(true, true);
        }
    }
}
