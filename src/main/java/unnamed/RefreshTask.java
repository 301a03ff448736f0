package unnamed;

import java.util.TimerTask;

/**
 * Rebuilds the agenda or day view from the store once changes have come in, while the calendar
 * is shown.
 */
final class RefreshTask extends TimerTask {
    private final CalendarManager manager;

    RefreshTask(CalendarManager manager) {
        this.manager = manager;
    }

    public final void run() {
        synchronized (manager) {
            // Clears the pending task only if it is still this one, so a newer task scheduled
            // meanwhile stays in place.
            if (CalendarManager.getRefreshTask(manager) == this)
                CalendarManager.setRefreshTask(manager, null);
            int view = CalendarManager.getCurrentView(manager);
            // Only views 1 and 2 are rebuilt, and only while the calendar is shown and ready.
            if ((view == 1 || view == 2) && CalendarManager.isCalendarShown(manager) && manager.isReady(true))
                CalendarManager.showView(manager, view);
        }
    }
}
