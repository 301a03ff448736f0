package unnamed;

import java.util.TimerTask;

/**
 * The per-minute tick: the inactivity lock while access control (setting 0/0/9) is on, and the
 * automatic close of an app left in the background (property 12 closeOnIdle) when nothing waits
 * to be sent.
 */
final class PollTask extends TimerTask {

    private final MailApp app;

    PollTask(MailApp app) {
        this.app = app;
    }

    public void run() {
        if (app.exiting)
            return;
        Object lock = SettingsStore.get(new Z7Setting((short) 0, 0, 9));
        if (lock instanceof Boolean && ((Boolean) lock).booleanValue())
            app.checkInactivity();
        Boolean closeOnIdle = (Boolean) AccountManager.getProperties().get(12);
        if (closeOnIdle != null && closeOnIdle.booleanValue() && !app.isDisplayShown()
                && SyncDataStore.inactivityTimer == null && app.canAutoShutdown()) {
            Logger.notice("SDCC Auto shutdown");
            AccountManager.shutdown(true, true);
        }
    }
}
