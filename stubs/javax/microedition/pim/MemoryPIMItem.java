// Stand-in for the JSR-75 PIM API (javax.microedition.pim): one event or contact. Values are
// edited on this copy and written to the list's store by commit().
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One class serves both events and contacts, and it accepts any field number: JSR-75 throws
 * UnsupportedFieldException or IllegalArgumentException for a field the list does not support or
 * of another type, while here reading a field of the other type fails with ClassCastException.
 */
final class MemoryPIMItem implements Event, Contact {
    private final MemoryPIMList list;
    MemoryPIMItem stored;
    private Hashtable fields = new Hashtable();

    MemoryPIMItem(MemoryPIMList list, MemoryPIMItem stored) {
        this.list = list;
        this.stored = stored;
        if (stored != null)
            fields = copy(stored.fields);
    }

    private static Hashtable copy(Hashtable source) {
        Hashtable result = new Hashtable();
        for (Enumeration e = source.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Vector values = (Vector) source.get(key);
            Vector copy = new Vector(values.size());
            for (int i = 0; i < values.size(); i++)
                copy.addElement(values.elementAt(i));
            result.put(key, copy);
        }
        return result;
    }

    private Vector values(int field, boolean create) {
        Integer key = new Integer(field);
        Vector v = (Vector) fields.get(key);
        if (v == null && create) {
            v = new Vector();
            fields.put(key, v);
        }
        return v;
    }

    private Object[] value(int field, int index) {
        Vector v = values(field, false);
        if (v == null || index < 0 || index >= v.size())
            throw new IndexOutOfBoundsException("No value " + index + " for field " + field);
        return (Object[]) v.elementAt(index);
    }

    public int countValues(int field) {
        Vector v = values(field, false);
        return v == null ? 0 : v.size();
    }

    public String getString(int field, int index) {
        return (String) value(field, index)[0];
    }

    /**
     * A null value is stored as is, unlike JSR-75, which throws NullPointerException.
     */
    public void addString(int field, int attributes, String value) {
        values(field, true).addElement(new Object[] { value, new Integer(attributes) });
    }

    public long getDate(int field, int index) {
        return ((Long) value(field, index)[0]).longValue();
    }

    public int getAttributes(int field, int index) {
        return ((Integer) value(field, index)[1]).intValue();
    }

    public void commit() throws PIMException {
        list.checkOpen(true);
        if (countValues(list.uidField) == 0)
            addString(list.uidField, ATTR_NONE, MemoryPIMList.nextUid());
        synchronized (list.store) {
            if (stored == null || !list.store.contains(stored)) {
                stored = new MemoryPIMItem(list, null);
                list.store.addElement(stored);
            }
            stored.fields = copy(fields);
        }
    }

    /** Every string value of the template must occur, ignoring case, in a value of the same field. */
    boolean matches(MemoryPIMItem template) {
        for (Enumeration e = template.fields.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Vector wanted = (Vector) template.fields.get(key);
            Vector have = (Vector) fields.get(key);
            for (int i = 0; i < wanted.size(); i++) {
                Object w = ((Object[]) wanted.elementAt(i))[0];
                boolean found = false;
                for (int j = 0; have != null && j < have.size() && !found; j++) {
                    Object h = ((Object[]) have.elementAt(j))[0];
                    found = w instanceof String && h instanceof String
                            ? ((String) h).toLowerCase().indexOf(((String) w).toLowerCase()) >= 0 : w.equals(h);
                }
                if (!found)
                    return false;
            }
        }
        return true;
    }
}
