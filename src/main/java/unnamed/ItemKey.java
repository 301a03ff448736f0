package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The native key of a synced item: the store (content id) it lives in and its id there.
 */
public class ItemKey {
    public short storeId;
    public int id;

    public ItemKey() {
    }

    public ItemKey(short storeId, int id) {
        this.storeId = storeId;
        this.id = id;
    }

    /** 101 for an item key; folder and request keys (NativeId) answer 1. */
    public short getType() {
        return 101;
    }

    public final int getItemId() {
        return id;
    }

    public int getNativeId() {
        return id;
    }

    public final boolean matches(ItemKey other) {
        return equals(other);
    }

    public void serialize(DataOutputStream out) throws IOException {
        // Six bytes: the short, then the int. deserialize reads them in this order.
        out.writeShort(storeId);
        out.writeInt(id);
    }

    public void deserialize(DataInputStream in) throws IOException {
        storeId = in.readShort();
        id = in.readInt();
    }

    public boolean equals(Object o) {
        // Keys match only when the runtime class is the same, so a subclass key with equal storeId
        // and id is not equal.
        return o != null && o.getClass() == getClass() && ((ItemKey) o).storeId == storeId
                && ((ItemKey) o).id == id;
    }

    public int hashCode() {
        // Store 2 with id 5 gives (2 << 20) ^ 5 = 2097157. Ids above 2^20 share bits with the
        // store part.
        return (storeId << 20) ^ id;
    }

    public String toString() {
        return storeId + ":" + id;
    }
}
