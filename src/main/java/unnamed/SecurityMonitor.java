package unnamed;

import java.util.Vector;

/**
 * Keeps the views that show account data (the calendar) so they can be detached from their
 * stores at once, for example when the application shuts down: each gets the detach event (6).
 */
public final class SecurityMonitor {
    private final Vector listeners = new Vector();

    public SecurityMonitor() {
    }

    /**
     * A view registered twice still gets only one detach event.
     */
    final synchronized void register(SyncMapListener listener) {
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    final void releaseAll() {
        Object[] copy;
        // Copied and emptied under the lock, and the views are told outside it. A view that
        // registers again from its handler lands in the emptied list.
        synchronized (this) {
            copy = new Object[listeners.size()];
            listeners.copyInto(copy);
            listeners.removeAllElements();
        }
        for (int i = 0; i < copy.length; i++)
            ((SyncMapListener) copy[i]).onSyncEvent(-1, null, 6);
    }
}
