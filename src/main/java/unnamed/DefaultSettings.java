/*
 * Holds the default settings as a lazily created singleton. The constructor registers a fixed
 * table of fields. getInstance then swaps that fresh copy for one read from record slot 8 when
 * property 10002 holds a sync id, and persistSyncCounter writes back to the same slot.
 * describeFields answers the config flag from a fixed table of booleans instead of delegating.
 * onFlagChanged applies log-level changes at once and requests a profile update when the log
 * option's value changes.
 */
package unnamed;

import java.util.Date;

public final class DefaultSettings extends SettingsStore {

    /**
     * 1 << 8 is 256; with key 12 this matches the arguments of the ObjectSet field added in the
     * constructor.
     */
    protected static final Z7Setting systemFlag = new Z7Setting((short) (1 << 8), 0, 12);

    /**
     * 0 << 16 is just 0; key 12 here matches the constructor's entry that is added without a
     * value.
     */
    private static Z7Setting configFlag = new Z7Setting((short) (0 << 16),
        0, 12);

    /**
     * Key 14 matches the field whose default is Short 7.
     */
    public static final Z7Setting logLevelFlag = new Z7Setting((short) (0 << 16),
        0, 14);

    /**
     * Key 1 matches the field whose default is TRUE.
     */
    public static final Z7Setting logOptionFlag = new Z7Setting((short) (0 << 16),
        0, 1);

    /**
     * No field in the constructor's table uses key 0; isVisible uses this only as an exclusion.
     */
    protected static final Z7Setting defaultFlag = new Z7Setting((short) (0 << 16),
        0, 0);

    /**
     * Set on the first getInstance call and returned unchanged after that.
     */
    private static DefaultSettings instance = null;

    public final short getPriority() {
        return 0;
    }

    public final int getRevision() {
        return 0;
    }

    public DefaultSettings() {
        // The third argument is the field key and the fourth its default. Every entry passes 64 as
        // the last argument except key 17, which passes 0, and the key 12 entry, which has no
        // value.
        addField(new DateRequest((short) 0, 0, 8, BoolValues.FALSE, (short) 64));
        addField(new DateRequest((short) 0, 0, 21, BoolValues.TRUE, (short) 64));
        addField(new DateRequest((short) 0, 0, 22, BoolValues.FALSE, (short) 64));
        addField(new DateRequest((short) 0, 0, 14, new Short((short) 7), (short) 64));
        addField(new DateRequest((short) 0, 0, 15, new Integer(57), (short) 64));
        addField(new DateRequest((short) 0, 0, 7, new Short((short) 62), (short) 64));
        // These Date defaults are millisecond offsets from the epoch: 25200000 is 7 h, 68400000 is
        // 19 h and 28800000 is 8 h.
        addField(new DateRequest((short) 0, 0, 3, new Date(25200000L), (short) 64));
        addField(new DateRequest((short) 0, 0, 4, new Date(68400000L), (short) 64));
        addField(new DateRequest((short) 0, 0, 5, new Date(28800000L), (short) 64));
        addField(new DateRequest((short) 0, 0, 6, new Date(28800000L), (short) 64));
        addField(new DateRequest((short) 0, 0, 1, BoolValues.TRUE, (short) 64));
        addField(new DateRequest((short) 0, 0, 2, BoolValues.FALSE, (short) 64));
        addField(new DateRequest((short) 0, 0, 13, new Short((short) 7), (short) 64));
        addField(new DateRequest((short) 0, 0, 9, BoolValues.FALSE, (short) 64));
        addField(new DateRequest((short) 0, 0, 10, new Short((short) 0), (short) 64));
        addField(new DateRequest((short) 0, 0, 11, new Short((short) 5), (short) 64));
        addField(new DateRequest((short) 0, 0, 12));
        // The time zone ID is read when the store is constructed, so the default reflects the zone
        // at that moment.
        addField(new DateRequest((short) 0, 0, 17, Validator.getTimeZone().getID(), (short) 0));
        addField(new DateRequest((short) 256, 0, 12, new ObjectSet(), (short) 64));
        addField(new DateRequest((short) 0, 0, -1, new Integer(0), (short) 64));
        addField(new DateRequest((short) 0, 0, -2, "", (short) 64));
        addField(new DateRequest((short) 0, 0, -3, new Integer(1), (short) 64));
    }

    protected final boolean isVisible(Z7Setting field) {
        if (field == null) {
            return false;
        }

        // A field is shown when its content is 0 and it is not defaultFlag, or when it equals
        // systemFlag whatever its content; null is hidden.
        if ((field.content == 0 && !defaultFlag.equals(field))
                || field.equals(systemFlag)) {
            return true;
        }

        return false;
    }

    public final synchronized Result describeFields(Z7Setting flag, Object[] values,
            short[] valueTypes) {

        if (configFlag.equals(flag)) {
            // For configFlag, slot 0 receives a new ConnectorSettings of booleans keyed 0 to 22,
            // with 16 and 20 absent. Only key 2 varies, following Config.debug.
            values[0] = new ConnectorSettings();

            ((ConnectorSettings) values[0]).put(0, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(1, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(2, (Config.debug) ? BoolValues.TRUE : BoolValues.FALSE);
            ((ConnectorSettings) values[0]).put(3, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(4, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(5, BoolValues.FALSE);
            ((ConnectorSettings) values[0]).put(6, BoolValues.FALSE);
            ((ConnectorSettings) values[0]).put(7, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(22, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(21, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(8, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(9, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(10, BoolValues.FALSE);
            ((ConnectorSettings) values[0]).put(11, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(12, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(13, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(14, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(15, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(17, BoolValues.TRUE);
            ((ConnectorSettings) values[0]).put(18, BoolValues.FALSE);
            ((ConnectorSettings) values[0]).put(19, BoolValues.FALSE);

            // Clears bit 0x40 of the first value type, so 0x41 becomes 0x01. Both arrays must have
            // at least one element.
            valueTypes[0] = (short) (valueTypes[0] & (~0x40));

            return Result.OK;
        }

        return super.describeFields(flag, values, valueTypes);
    }

    public final synchronized Result describeItem(Z7Setting flag, Object value, short valueType) {
        // Writes to configFlag are accepted and dropped, because describeFields rebuilds its value
        // on every call.
        if (configFlag.equals(flag)) {
            return Result.OK;
        }

        return super.describeItem(flag, value, valueType);
    }

    /**
     * Saves these settings under slot 8. If a sync id is already stored under property 10002, it is
     * passed so the same record is overwritten; the property is updated only when the store
     * returns a different id. Failures are only printed.
     */
    protected final void persistSyncCounter() {
        try {
            Integer syncId = (Integer) AccountManager.getProperties().get(10002);
            int newSyncId = RecordStore.write(8, 0,
                (syncId != null) ? syncId.intValue() : -1,
                this);
            if ((syncId == null) || (newSyncId != syncId.intValue())) {
                AccountManager.getProperties().put(10002, new Integer(newSyncId));
                AccountManager.flushSettings();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void onFlagChanged(Z7Setting key, Z7Setting oldKey) {
        //Set Log level
        if (logLevelFlag.equals(key)) {
            Logger.notice("Setting new Log level: " + ((DateRequest) key).value);
            // The value must be a Short; it is narrowed to a byte, so values above 127 wrap to
            // negative.
            Logger.instance.setLevel((byte) ((Short) (((DateRequest) key).value)).shortValue());
        }
        // A profile update is submitted only when both entries are DateRequests and their values
        // differ; setting the same value again does nothing here.
        if (logOptionFlag.equals(key) && key instanceof DateRequest
                && oldKey instanceof DateRequest) {
            if (!(((DateRequest) key).value.equals(((DateRequest) oldKey).value))) {
                TaskScheduler.submitUpdateProfile(null);
            }
        }
        // The superclass handler runs for every key, after the side effects above.
        super.onFlagChanged(key, oldKey);
    }

    public static DefaultSettings getInstance() {
        // If the stored copy is missing, unreadable or not a DefaultSettings, the exception is
        // swallowed and the freshly built defaults stay in use.
        if (instance == null) {
            instance = new DefaultSettings();
            try {
                Integer syncId = (Integer) AccountManager.getProperties().get(10002);
                DefaultSettings stored;
                if (syncId != null && (stored = (DefaultSettings) RecordStore.read(8, 0,
                        syncId.intValue())) != null) {
                    instance = stored;
                }
            } catch(Exception e) {
            }
        }
        return instance;
    }
}
