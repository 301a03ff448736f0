package unnamed;

/**
 * The folder view of an item's content: its display name.
 */
public final class FolderData {
    static final int NAME = 1051665;

    private final SyncEntry entry;

    public FolderData(SyncEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        // Null both when there is no entry and when the name key is missing.
        return entry == null ? null : entry.getString(NAME, null);
    }
}
