/*
 * Dispatches a UI event id to the callback stored for it in UiEventRegistry. A MessageHost in slot
 * 0 receives slot 1 as data, and the entry is removed after one use whether or not anything was
 * delivered.
 */
package unnamed;

import com.sonyericsson.ui.UIEventListener;

final class UiEventHandler implements UIEventListener {

    UiEventHandler(UiEventRegistry eventReg) {
    }

    public final void eventAction(int eventId) {
        Object[] callback = (Object[]) UiEventRegistry.getEvents().get(eventId);
        if (callback != null) {
            if (callback[0] != null) {
                if (callback[0] instanceof MessageHost) {
                    // notify the application that registered for this event.
                    ((MessageHost) callback[0]).deliver(callback[1]);
                    Logger.notice("UIEvent with Data:" + callback[1]);
                }
            }
            UiEventRegistry.getEvents().remove(eventId);
        }
    }
}
