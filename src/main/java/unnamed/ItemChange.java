package unnamed;

/**
 * One sync change record: the item and its parent folder (sync ids), the change counters, the
 * kind (1 folder), the operation (1 add, 2 change, 3 delete, 4 pending-change request, 5 remote
 * change, 6 prune), flags (1 search duplicate, 2 merge, 4 local wins) and the content.
 */
public class ItemChange extends ConnectorSettings {
    public static final int ITEM_ID = 1051649;
    public static final int PARENT_ID = 1051650;
    public static final int LCC = 1051651;
    public static final int RCC = 1051652;
    public static final int KIND = 1051653;
    public static final int OPERATION = 1051654;
    public static final int FLAGS = 1051655;
    public static final int DATA = 1051656;
    public static final int TYPE = 1051657;

    public ItemChange() {
    }

    public ItemChange(ConnectorSettings source) {
        super(source);
    }

    /**
     * Operation and flags are not set here; their getters give 0 until set.
     */
    public ItemChange(int parentId, int itemId, short lcc, short rcc, short kind) {
        put(PARENT_ID, new Integer(parentId));
        put(ITEM_ID, new Integer(itemId));
        put(LCC, new Short(lcc));
        put(RCC, new Short(rcc));
        put(KIND, new Short(kind));
    }

    public final int getItemId() {
        // -1 when no item id is stored.
        return getInt(ITEM_ID, -1);
    }

    public final void setItemId(int id) {
        put(ITEM_ID, new Integer(id));
    }

    public final int getParentId() {
        return getInt(PARENT_ID, -1);
    }

    /** The remote change count (rc) of the item. */
    public final short getRevision() {
        // 0 when no count is stored.
        return getShort(RCC, (short) 0);
    }

    public final void setRevision(short rcc) {
        put(RCC, new Short(rcc));
    }

    /** The local change count the change carries (rlc as the other side reads it). */
    public final short getRemoteLcc() {
        return getShort(LCC, (short) 0);
    }

    public final void setLcc(short lcc) {
        put(LCC, new Short(lcc));
    }

    public final short getItemKind() {
        return getShort(KIND, (short) 0);
    }

    public final void setKind(short kind) {
        put(KIND, new Short(kind));
    }

    public final int getOperation() {
        return getInt(OPERATION, 0);
    }

    public final void setOperation(int op) {
        put(OPERATION, new Integer(op));
    }

    public final int getFlags() {
        return getInt(FLAGS, 0);
    }

    public final boolean hasFlags() {
        // Tells an explicit 0 apart from flags never set.
        return containsKey(FLAGS);
    }

    public final void setFlags(int flags) {
        put(FLAGS, new Integer(flags));
    }

    public final SyncEntry getData() {
        Object data = get(DATA);
        if (data != null && !(data instanceof SyncEntry)) {
            // Content read from a package may be plain settings. The first read wraps it and
            // stores the wrapper, so later calls return the same SyncEntry.
            data = new SyncEntry((ConnectorSettings) data);
            put(DATA, data);
        }
        return (SyncEntry) data;
    }

    public final void setData(SyncEntry data) {
        if (data == null) {
            // The key is removed rather than set, so getData returns null.
            remove(DATA);
        } else {
            put(DATA, data);
        }
    }

    public final void setType(int type) {
        put(TYPE, new Integer(type));
    }

    /** An item read from a package needs at least its id and its operation or result type. */
    public boolean isValid(Object context) {
        // A value of the wrong type counts as missing. OPERATION or TYPE alone is enough besides
        // the id.
        return get(ITEM_ID) instanceof Integer && (get(OPERATION) instanceof Integer || get(TYPE) instanceof Integer);
    }
}
