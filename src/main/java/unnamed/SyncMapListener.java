package unnamed;

/**
 * Told about sync map changes of a store: type 0 add, 1 delete, 2 update, 5 low storage, 6 detach.
 */
public interface SyncMapListener {
    void onSyncEvent(int accountId, PendingChange item, int type);
}
