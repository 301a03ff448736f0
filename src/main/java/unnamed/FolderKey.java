package unnamed;

/**
 * A store folder, by its folder id (mail: 1 inbox, 2 outbox, 3 sent, 4 drafts ...).
 */
public final class FolderKey extends NativeId {
    public FolderKey() {
    }

    public FolderKey(int id) {
        // Built with 0 as the short part and the folder id as the int.
        super((short) 0, id);
    }

    public boolean isReady() {
        return SyncUtil.isDbRequest(id);
    }
}
