package unnamed;

/**
 * The content of a synced item as it travels in a sync package; store content classes extend it.
 */
public class SyncEntry extends ConnectorSettings {
    private boolean pending;

    public SyncEntry() {
    }

    public SyncEntry(ConnectorSettings source) {
        super(source);
    }

    /**
     * True once the settings bag holds at least one entry. An empty bag has no content.
     */
    public boolean hasContent() {
        return size() > 0;
    }

    /** Set while a locally added item still waits to be handed to the sync engine. */
    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
