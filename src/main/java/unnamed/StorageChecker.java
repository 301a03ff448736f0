package unnamed;

/**
 * Tells whether the record stores still have room for a new account's data.
 */
final class StorageChecker {
    private StorageChecker() {
    }

    static boolean hasEnoughSpace() {
        try {
            // Any failure to open the store counts as no room.
            return RecordStore.getStore(16, 0).getSizeAvailable() >= 10240;
        } catch (StorageException e) {
            return false;
        }
    }
}
