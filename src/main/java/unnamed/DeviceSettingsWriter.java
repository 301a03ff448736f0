package unnamed;

/**
 * The settings writer over the device's record stores.
 */
public final class DeviceSettingsWriter extends SettingsWriter {
    public DeviceSettingsWriter(int type, int key) {
        super(type, key);
    }

    public Object load(int id) {
        return RecordStorage.read(type, key, id);
    }

    public int save(int id, Object value) {
        return RecordStorage.write(type, key, id, value);
    }

    public void delete(int id) {
        RecordStorage.deleteRecord(type, key, id);
    }
}
