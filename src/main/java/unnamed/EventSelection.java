package unnamed;

/**
 * The events of the day list and the index of the selected one.
 */
final class EventSelection {
    final ObjectSet events;
    int index;

    EventSelection(ObjectSet events, int index) {
        this.events = events;
        this.index = index;
    }

    final Message getSelected() {
        // An out-of-range index or a missing list gives null, so index may point past the end.
        return events != null && index >= 0 && index < events.size() ? (Message) events.elementAt(index) : null;
    }

    final int size() {
        return events != null ? events.size() : 0;
    }
}
