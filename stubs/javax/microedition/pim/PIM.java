// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven Central jar serves.
// Lists are kept in memory for the life of the VM; every call works on that state.
package javax.microedition.pim;

import java.util.Hashtable;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null)
            instance = new MemoryPIM();
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    private static final class MemoryPIM extends PIM {
        private final Hashtable stores = new Hashtable();

        /**
         * Any mode is accepted here; JSR-75 rejects a mode other than the three constants with
         * IllegalArgumentException.
         */
        public synchronized PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST && pimListType != EVENT_LIST)
                throw new PIMException("List type not supported: " + pimListType);
            Integer key = new Integer(pimListType);
            java.util.Vector store = (java.util.Vector) stores.get(key);
            if (store == null) {
                store = new java.util.Vector();
                stores.put(key, store);
            }
            return new MemoryPIMList(store, mode, pimListType == CONTACT_LIST ? Contact.UID : Event.UID);
        }
    }
}
