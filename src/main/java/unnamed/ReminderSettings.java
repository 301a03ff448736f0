package unnamed;

/**
 * Whether calendar reminders are off for the current account; read when the wake-up alarm is set.
 */
final class ReminderSettings {
    /**
     * Starts true, so reminders count as off until something sets this to false.
     */
    static boolean disabled = true;

    private ReminderSettings() {
    }
}
