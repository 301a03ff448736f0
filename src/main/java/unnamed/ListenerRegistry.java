package unnamed;

/** Holds the application's task listeners. */
public final class ListenerRegistry {

    private static SyncListenerImpl listener;

    private static ChangeListener changeListener;

    public static void setListener(SyncListenerImpl l) {
        listener = l;
    }

    public static void setChangeListener(ChangeListener l) {
        changeListener = l;
    }

    /** The listener for results of tasks started from the UI without an own listener. */
    public static ChangeListener getChangeListener() {
        // A set change listener wins. Otherwise the general listener is returned, and that may be
        // null too.
        return changeListener != null ? changeListener : listener;
    }
}
