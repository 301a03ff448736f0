/*
 * An insertion-ordered map from int keys to object values, stored in two parallel arrays with
 * linear lookup, which callers can also walk by position through keyAt and valueAt. Null values
 * are never stored, because put of null removes the key. Typed getters turn a missing or
 * mismatched value into the caller's default. A lazily created list under one reserved key
 * collects nested settings objects.
 */
package unnamed;

import java.util.Date;

/**
 * An int-keyed property map. Entries keep their insertion order and can be read by index.
 */
public class ConnectorSettings {

    /**
     * Reserved key whose value is the ObjectSet that addSubConnector fills.
     */
    private static final int SUB_CONNECTORS = 63;

    /**
     * Only the first count slots of keys and values are live, and slot i of one array pairs with
     * slot i of the other.
     */
    private int[] keys;
    private Object[] values;
    private int count;

    public ConnectorSettings() {
        this(8);
    }

    public ConnectorSettings(int capacity) {
        // Capacity is at least 1, so the doubling in put always grows the arrays, even for a zero
        // or negative request.
        keys = new int[capacity > 0 ? capacity : 1];
        values = new Object[keys.length];
    }

    public ConnectorSettings(ConnectorSettings copy) {
        // Sizing to copy.count gives exactly enough room, and an empty source still gets capacity
        // 1; the value objects are shared with the source, not cloned.
        this(copy.count);
        System.arraycopy(copy.keys, 0, keys, 0, copy.count);
        System.arraycopy(copy.values, 0, values, 0, copy.count);
        count = copy.count;
    }

    /**
     * Linear scan, so each lookup costs O(count); it returns -1 when the key is absent.
     */
    private int indexOf(int key) {
        for (int i = 0; i < count; i++) {
            if (keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public Object get(int key) {
        int i = indexOf(key);
        return i < 0 ? null : values[i];
    }

    public Object put(int key, Object value) {
        if (value == null) {
            return remove(key);
        }
        int i = indexOf(key);
        if (i >= 0) {
            Object old = values[i];
            values[i] = value;
            return old;
        }
        // When the arrays are full they double, so a table of 8 entries grows to 16 on the ninth
        // put.
        if (count == keys.length) {
            int[] k = new int[count * 2];
            Object[] v = new Object[count * 2];
            System.arraycopy(keys, 0, k, 0, count);
            System.arraycopy(values, 0, v, 0, count);
            keys = k;
            values = v;
        }
        // New keys go at the end, which keeps insertion order for keyAt and valueAt.
        keys[count] = key;
        values[count++] = value;
        return null;
    }

    public Object remove(int key) {
        int i = indexOf(key);
        if (i < 0) {
            return null;
        }
        Object old = values[i];
        // The tail is shifted left: removing 7 from keys [5,7,9] gives i=1 and count=2, and one
        // element moves, leaving [5,9].
        count--;
        System.arraycopy(keys, i + 1, keys, i, count - i);
        System.arraycopy(values, i + 1, values, i, count - i);
        // Clears the now-unused last value slot so it no longer holds a reference; the stale key
        // there lies outside count and is never read.
        values[count] = null;
        return old;
    }

    public boolean containsKey(int key) {
        return indexOf(key) >= 0;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            values[i] = null;
        }
        count = 0;
    }

    public int keyAt(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return keys[index];
    }

    public Object valueAt(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public int[] keys() {
        int[] k = new int[count];
        System.arraycopy(keys, 0, k, 0, count);
        return k;
    }

    /** Puts every entry of src into this table. */
    public final void setAll(ConnectorSettings src) {
        // Iterates over a snapshot of src's keys, so it still works when src is this table.
        int[] keys = src.keys();
        for (int i = 0; i < keys.length; i++) {
            put(keys[i], src.get(keys[i]));
        }
    }

    public int getInt(int key, int def) {
        return ErrorBuilder.toInt(get(key), def);
    }

    public short getShort(int key, short def) {
        Object v = get(key);
        // A non-Short value goes through getInt and is then cast, so an int of 70000 narrows to
        // 4464.
        return v instanceof Short ? ((Short) v).shortValue() : (short) getInt(key, def);
    }

    public byte get(int key, byte def) {
        Object v = get(key);
        // Narrowing truncates the same way: an int of 300 becomes the byte 44.
        return v instanceof Byte ? ((Byte) v).byteValue() : (byte) getInt(key, def);
    }

    public boolean getBoolean(int key, boolean def) {
        Object v = get(key);
        // Only an actual Boolean counts; a String "true" yields def.
        return v instanceof Boolean ? ((Boolean) v).booleanValue() : def;
    }

    public String getString(int key, String def) {
        Object v = get(key);
        return v == null ? def : v.toString();
    }

    public Date getDate(int key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    public byte[] getBytes(int key) {
        Object v = get(key);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    public ObjectSet getList(int key) {
        Object v = get(key);
        return v instanceof ObjectSet ? (ObjectSet) v : null;
    }

    public void addSubConnector(ConnectorSettings sub) {
        // The list is created and stored on first use, so later calls append to the same set.
        ObjectSet list = getList(SUB_CONNECTORS);
        if (list == null) {
            put(SUB_CONNECTORS, list = new ObjectSet());
        }
        list.add(sub);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
