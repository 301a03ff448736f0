package unnamed;

import java.util.Hashtable;

/**
 * A keyed table: sent packages, the sync map index, the change-log store.
 */
public class PackageMap {
    public final Hashtable table;

    public PackageMap() {
        this(11);
    }

    public PackageMap(int capacity) {
        table = new Hashtable(capacity);
    }

    public Object get(Object key) {
        // A null key gives null instead of the exception Hashtable would throw.
        return key == null ? null : table.get(key);
    }

    public Object put(Object key, Object value) {
        // Hashtable takes no null values, so putting null removes the key; the old value is
        // returned either way.
        return value == null ? table.remove(key) : table.put(key, value);
    }

    public Object remove(Object key) {
        return key == null ? null : table.remove(key);
    }

    /** A snapshot of the table, so callers can walk it while the table changes. */
    public PackageMap snapshot() {
        PackageMap copy = new PackageMap(table.size() + 1);
        for (java.util.Enumeration e = table.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // Keys and values are the same objects; only the table itself is new.
            copy.table.put(key, table.get(key));
        }
        return copy;
    }

    public ElementArray getAll() {
        // Enumerates the live table, not a snapshot.
        return new ElementArray(table.elements());
    }
}
