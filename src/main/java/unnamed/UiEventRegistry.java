package unnamed;

/** Event-menu entries by event id: Object[] { MessageHost target, payload }. */
final class UiEventRegistry {

    /**
     * One table for the whole program; every caller gets this same instance.
     */
    private static final ConnectorSettings events = new ConnectorSettings();

    static ConnectorSettings getEvents() {
        return events;
    }
}
