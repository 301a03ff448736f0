package unnamed;

/**
 * A record store operation that failed (store full, record not readable, store not openable).
 */
public class StorageException extends RuntimeException {
    /**
     * Unchecked. Callers such as SettingsStore catch it where a failed write is only logged.
     */
    public StorageException(String message) {
        super(message);
    }
}
