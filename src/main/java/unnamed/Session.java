package unnamed;

/**
 * The user session: time of the last user activity and the persistent int-keyed property table
 * (record 1 of store type 10).
 */
public final class Session {

    public long lastActivity = System.currentTimeMillis();

    final ConnectorSettings store = new ConnectorSettings();

    Session() {
        try {
            // Entries are copied into the live table. An unreadable record leaves the table empty
            // and is only logged.
            ConnectorSettings stored = (ConnectorSettings) RecordStore.read(10, 0, 1);
            for (int i = 0; stored != null && i < stored.size(); i++)
                store.put(stored.keyAt(i), stored.valueAt(i));
        } catch (RuntimeException e) {
            Logger.error("Session: stored properties unreadable", e);
        }
    }

    /** Marks user activity now. */
    public void flushChanges() {
        // Only stamps the time; nothing is written.
        lastActivity = System.currentTimeMillis();
    }

    /** Starts a new session after the device was provisioned: activity now, properties written. */
    public void begin() {
        flushChanges();
        save();
    }

    public Object getStoreValue(int key) {
        return store.get(key);
    }

    public void setStoreValue(int key, Object value) {
        // Every change writes the whole table. A failed write is only logged.
        store.put(key, value);
        save();
    }

    synchronized void save() {
        try {
            RecordStore.write(10, 0, 1, store);
        } catch (RuntimeException e) {
            Logger.error("Session: properties not saved", e);
        }
    }
}
