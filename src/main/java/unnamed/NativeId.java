package unnamed;

/**
 * The native handle of a folder or request in a store, as opposed to an item key.
 */
public abstract class NativeId extends ItemKey {
    protected NativeId() {
    }

    protected NativeId(short storeId, int id) {
        super(storeId, id);
    }

    /**
     * Type 1 marks a native handle; final so no subclass can change it.
     */
    public final short getType() {
        return 1;
    }

    /** True when the store itself resolves this handle, so the sync map is not asked. */
    public abstract boolean isReady();
}
