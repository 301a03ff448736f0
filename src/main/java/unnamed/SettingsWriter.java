package unnamed;

/**
 * Persists objects of one store (type, key) by record id; AccountManager gets one from
 * createSettingsWriter.
 */
public abstract class SettingsWriter {
    /**
     * Type and key pick the store; records within it are addressed by id.
     */
    protected final int type;
    protected final int key;

    protected SettingsWriter(int type, int key) {
        this.type = type;
        this.key = key;
    }

    /** The object of a record, null when there is none. */
    public abstract Object load(int id);

    /** Writes an object (id -1: a new record) and returns its record id. */
    public abstract int save(int id, Object value);

    public abstract void delete(int id);
}
