package unnamed;

/**
 * The Sony Ericsson event menu: entries of UiEventRegistry, answered by UiEventHandler. While it
 * is active the app does not shut itself down.
 */
final class EventMenuHandler {

    static boolean active;

    /** The listener the platform's event menu calls (com.sonyericsson.ui.UIEventListener). */
    static UiEventHandler listener;

    void init() {
        listener = new UiEventHandler(new UiEventRegistry());
        // Set after the listener, so a set flag means listener is not null.
        active = true;
    }
}
