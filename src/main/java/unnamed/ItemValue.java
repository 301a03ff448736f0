package unnamed;

/**
 * The version (change key) of a synced item; two values match when the item did not change.
 */
public abstract class ItemValue implements Streamable {
    public boolean matches(ItemValue other) {
        // The class must match and the asString texts must be equal. A null other never matches.
        return other != null && other.getClass() == getClass() && asString().equals(other.asString());
    }
}
