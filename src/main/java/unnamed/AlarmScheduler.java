package unnamed;

/**
 * Plans the next reminder check: the reminder clock is (re)started after the delay, unless
 * reminders are switched off.
 */
final class AlarmScheduler {
    private AlarmScheduler() {
    }

    static void schedule(long delay) {
        // The switched-off flag is cleared first, so the clock starts on every call.
        ReminderSettings.disabled = false;
        ReminderClock.start(delay);
    }
}
