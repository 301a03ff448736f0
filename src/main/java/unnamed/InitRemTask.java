package unnamed;

/**
 * Start-up work for reminders: removes the phone calendar entries an older version made for its
 * reminders, then starts the reminder clock when the account has reminders switched on.
 */
final class InitRemTask implements Runnable {
    private final Account account;

    InitRemTask(MailApp app, Account account) {
        this.account = account;
    }

    public final void run() {
        // A cleanup failure is only logged; reminders are still set up below.
        try {
            PimReminderCleaner.deleteOldReminders();
        } catch (Exception e) {
            Logger.error("REM Old reminder cleanup failed", e);
        }
        // Set from the account on every start, before any scheduling depends on it.
        ReminderSettings.disabled = !PendingStore.isEnabled(account);
        if (!ReminderSettings.disabled)
            AlarmScheduler.schedule(0L);
        Logger.info("REM Reminders " + (ReminderSettings.disabled ? "off" : "on"));
    }
}
