package unnamed;

final class SyncUtil {
    private SyncUtil() {
    }

    /**
     * Ids a store gives its own folders and requests are 0 or positive; the sync ids the sync map
     * hands out count down from -1 (SyncDataStore.nextSyncId).
     */
    static boolean isDbRequest(int id) {
        // Zero counts as a store's own id. Only negative ids are sync ids.
        return id >= 0;
    }
}
