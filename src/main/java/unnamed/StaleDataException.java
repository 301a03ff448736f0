package unnamed;

/**
 * Thrown when a stored record was written in a format this version no longer reads.
 */
public final class StaleDataException extends RuntimeException {
    /**
     * Unchecked, so it passes through reading code that declares no exceptions.
     */
    public StaleDataException(String message) {
        super(message);
    }
}
