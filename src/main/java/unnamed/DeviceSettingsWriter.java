/*
 * Passes each load, save and delete for one id to RecordStore, keyed by the type and key given to
 * SettingsWriter.
 */
package unnamed;

/**
 * The settings writer over the device's record stores.
 */
public final class DeviceSettingsWriter extends SettingsWriter {
    public DeviceSettingsWriter(int type, int key) {
        super(type, key);
    }

    public Object load(int id) {
        return RecordStore.read(type, key, id);
    }

    public int save(int id, Object value) {
        return RecordStore.write(type, key, id, value);
    }

    public void delete(int id) {
        RecordStore.deleteRecord(type, key, id);
    }
}
