// Stand-in for the JSR-75 PIM API (javax.microedition.pim): one opened event or contact list.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One class serves both list types, so a list opened as events also passes as a ContactList and
 * creates contacts here, which a JSR-75 event list does not.
 */
final class MemoryPIMList implements EventList, ContactList {
    final Vector store;
    private final int mode;
    final int uidField;
    private boolean closed;
    private static int lastUid;

    MemoryPIMList(Vector store, int mode, int uidField) {
        this.store = store;
        this.mode = mode;
        this.uidField = uidField;
    }

    /** A new unique id for an item committed without one, as the platform assigns it. */
    static synchronized String nextUid() {
        lastUid = Math.max(lastUid + 1, (int) (System.currentTimeMillis() / 1000L % 1000000000L));
        return Integer.toString(lastUid);
    }

    void checkOpen(boolean write) throws PIMException {
        if (closed)
            throw new PIMException("List is closed");
        if (write ? mode == PIM.READ_ONLY : mode == PIM.WRITE_ONLY)
            throw new SecurityException("List not opened for " + (write ? "writing" : "reading"));
    }

    public Event createEvent() {
        return new MemoryPIMItem(this, null);
    }

    public Contact createContact() {
        return new MemoryPIMItem(this, null);
    }

    public Enumeration items() throws PIMException {
        return items(null);
    }

    public Enumeration items(PIMItem matchingItem) throws PIMException {
        checkOpen(false);
        Vector result = new Vector();
        synchronized (store) {
            for (int i = 0; i < store.size(); i++) {
                MemoryPIMItem stored = (MemoryPIMItem) store.elementAt(i);
                if (matchingItem == null || stored.matches((MemoryPIMItem) matchingItem))
                    result.addElement(new MemoryPIMItem(this, stored));
            }
        }
        return result.elements();
    }

    public void removeEvent(Event item) throws PIMException {
        remove(item);
    }

    public void removeContact(Contact item) throws PIMException {
        remove(item);
    }

    private void remove(PIMItem item) throws PIMException {
        checkOpen(true);
        MemoryPIMItem memItem = (MemoryPIMItem) item;
        synchronized (store) {
            if (memItem.stored == null || !store.removeElement(memItem.stored))
                throw new PIMException("Item not in list");
        }
        memItem.stored = null;
    }

    public void close() throws PIMException {
        if (closed)
            throw new PIMException("List already closed");
        closed = true;
    }
}
