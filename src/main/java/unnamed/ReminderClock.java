package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows calendar reminders when they fall due: once started, it looks every minute for the
 * reminders the pending store holds whose time has come, so reminders added later are caught too.
 */
final class ReminderClock {
    private static Timer timer;
    private static TimerTask current;

    private ReminderClock() {
    }

    /** Time of the earliest stored reminder, or 0 when there is none. */
    static long nextReminderTime() {
        PendingStore store = PendingStore.instance;
        // Also 0 when there is no pending store.
        return store != null ? store.nextReminderTime() : 0L;
    }

    static synchronized void start(long delay) {
        // The previous task is cancelled first, so at most one repeating task runs. The Timer
        // thread is reused.
        cancel();
        if (timer == null)
            timer = new Timer();
        current = new TimerTask() {
            public void run() {
                showDue();
            }
        };
        // A negative delay, for a time already past, runs the task at once. After that it repeats
        // every 60000 ms, one minute.
        timer.schedule(current, delay < 0L ? 0L : delay, 60000L);
    }

    static synchronized void cancel() {
        // Stops only the task; the Timer thread stays for the next start.
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    private static void showDue() {
        PendingStore store = PendingStore.instance;
        // With reminders disabled, nothing is taken from the store on that tick.
        if (store == null || ReminderSettings.disabled)
            return;
        Message[] due = store.takeDue(System.currentTimeMillis());
        for (int i = 0; due != null && i < due.length; i++) {
            StringBuffer text = new StringBuffer("P\u00e5minnelse: ");
            String subject = due[i].getString(1055745, null);
            text.append(Validator.isEmpty(subject) ? "<Inget \u00e4mne>" : subject).append('\n');
            AgendaScreen.appendTimeRange(due[i], Validator.getTimeZone(), text);
            String location = due[i].getString(1055748, null);
            if (!Validator.isEmpty(location))
                text.append('\n').append(location);
            ScreenBase.showMessage(text.toString(), 512, null);
        }
    }
}
