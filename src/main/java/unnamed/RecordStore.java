/*
 * Maps application-chosen integer ids onto MIDP RMS record stores. Each store is named from a type
 * and a key and kept as one shared handle per name. ensure() opens it lazily and scans every
 * record, building an index from the 4-byte id prefix to the RMS record id. put, remove,
 * readRecord and getRecordIds work through that index, and the static helpers resolve the handle
 * with getStore first. flush closes the RMS store and drops the index, so the next access reopens
 * it and scans it again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * The application's record stores over MIDP RMS: one store per (store type, key), the key being an
 * account id or 0. Every record starts with its own 4-byte id, so a record is written under the id
 * the caller names; -1 asks for the next id, which never falls below RMS's own next record id and
 * so is never handed out twice.
 */
public final class RecordStore {
    private static final String PREFIX = "z7.";

    /**
     * One handle per store name, shared by all callers, so their synchronized methods lock the
     * same object and use one index.
     */
    private static final Hashtable handles = new Hashtable();

    private final int type;
    private final String name;
    private javax.microedition.rms.RecordStore store;
    private Hashtable index;
    /**
     * Highest application id seen in this store; together with RMS's next id it sets the floor for
     * nextId.
     */
    private int maxId;

    private RecordStore(int type, String name) {
        this.type = type;
        this.name = name;
    }

    private static String nameOf(int type, int key) {
        // Type 3 with key 0 gives "z7.3.0".
        return PREFIX + type + "." + key;
    }

    public static RecordStore getStore(int type, int key) {
        String name = nameOf(type, key);
        // Synchronized so two threads asking for the same name get the same handle.
        synchronized (handles) {
            RecordStore s = (RecordStore) handles.get(name);
            if (s == null) {
                s = new RecordStore(type, name);
                handles.put(name, s);
            }
            return s;
        }
    }

    public static boolean exists(int type, int key) {
        // Looks only at the device's store names, so no store is opened or created; a null list
        // counts as absent.
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        String name = nameOf(type, key);
        for (int i = 0; names != null && i < names.length; i++) {
            if (name.equals(names[i])) {
                return true;
            }
        }
        return false;
    }

    public static int nextId(int type, int key) {
        return getStore(type, key).nextId();
    }

    public static int write(int type, int key, int id, Object value) {
        byte[] data;
        try {
            data = StreamCodec.encode(value);
        } catch (IOException e) {
            throw new StorageException("encode " + value + ": " + e);
        }
        return getStore(type, key).put(id, data);
    }

    public static int append(int type, int key, int id, ByteArrayOutputStream raw) {
        return getStore(type, key).put(id, raw.toByteArray());
    }

    public static Object read(int type, int key, int id) {
        return getStore(type, key).getRecord(id);
    }

    public static void deleteRecord(int type, int key, int id) {
        getStore(type, key).remove(id);
    }

    public static void deleteStore(int type, int key) {
        getStore(type, key).deleteStore();
    }

    public static int getRecordCount(int type, int key) {
        // Counts index entries, which opens and scans the store first if it is closed.
        return getStore(type, key).ensure().index.size();
    }

    /** Closes the open stores of one type, so everything written so far is on the device. */
    public static void commit(int type) {
        synchronized (handles) {
            for (Enumeration e = handles.elements(); e.hasMoreElements();) {
                RecordStore s = (RecordStore) e.nextElement();
                if (s.type == type) {
                    s.flush();
                }
            }
        }
    }

    public static void removeAll(int[] keys, int type) {
        for (int i = 0; i < keys.length; i++) {
            deleteStore(type, keys[i]);
        }
    }

    private synchronized RecordStore ensure() {
        if (store != null) {
            try {
                // Used purely as a probe; the returned id is discarded.
                store.getNextRecordID();
            } catch (RecordStoreException e) {
                // closed and deleted under this handle (the old-store upgrade wipes every store): open it anew
                store = null;
            }
        }
        if (store == null) {
            try {
                // Passing true creates an empty store on first use.
                store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
                index = new Hashtable();
                maxId = 0;
                // Rebuilds the index from scratch: each record's first four bytes give its
                // application id, which is mapped to the RMS id while maxId tracks the largest.
                RecordEnumeration en = store.enumerateRecords(null, null, false);
                while (en.hasNextElement()) {
                    int rmsId = en.nextRecordId();
                    byte[] rec = store.getRecord(rmsId);
                    int id = idOf(rec);
                    index.put(new Integer(id), new Integer(rmsId));
                    if (id > maxId) {
                        maxId = id;
                    }
                }
                en.destroy();
            } catch (RecordStoreException e) {
                // Reset so the next call retries the open instead of using a half-built index.
                store = null;
                throw new StorageException("open " + name + ": " + e);
            }
        }
        return this;
    }

    private static int idOf(byte[] rec) {
        // Reads a big-endian int from the first four bytes, the inverse of the prefix written in
        // put; bytes 00 00 01 02 give 258.
        return ((rec[0] & 0xff) << 24) | ((rec[1] & 0xff) << 16) | ((rec[2] & 0xff) << 8) | (rec[3] & 0xff);
    }

    private synchronized int nextId() {
        ensure();
        try {
            // Takes the larger of one past the highest id and RMS's next record id; maxId 7 with
            // RMS next 5 gives 8.
            return Math.max(maxId + 1, store.getNextRecordID());
        } catch (RecordStoreException e) {
            throw new StorageException("nextId " + name + ": " + e);
        }
    }

    private synchronized int put(int id, byte[] data) {
        ensure();
        // -1 draws a fresh id, which is what this method returns.
        if (id == -1) {
            id = nextId();
        }
        byte[] rec = new byte[data.length + 4];
        rec[0] = (byte) (id >> 24);
        rec[1] = (byte) (id >> 16);
        rec[2] = (byte) (id >> 8);
        rec[3] = (byte) id;
        System.arraycopy(data, 0, rec, 4, data.length);
        Integer key = new Integer(id);
        Integer rmsId = (Integer) index.get(key);
        try {
            // A known id overwrites its RMS record in place; a new id adds a record and raises
            // maxId if needed.
            if (rmsId != null) {
                store.setRecord(rmsId.intValue(), rec, 0, rec.length);
            } else {
                index.put(key, new Integer(store.addRecord(rec, 0, rec.length)));
                if (id > maxId) {
                    maxId = id;
                }
            }
        } catch (RecordStoreException e) {
            throw new StorageException("write " + name + "/" + id + ": " + e);
        }
        return id;
    }

    private synchronized void remove(int id) {
        ensure();
        // Removing an id that is not in the index does nothing.
        Integer rmsId = (Integer) index.remove(new Integer(id));
        if (rmsId != null) {
            try {
                store.deleteRecord(rmsId.intValue());
            } catch (RecordStoreException e) {
                throw new StorageException("delete " + name + "/" + id + ": " + e);
            }
        }
    }

    public synchronized boolean isEmpty() {
        return ensure().index.isEmpty();
    }

    public synchronized int[] getRecordIds() {
        ensure();
        int[] ids = new int[index.size()];
        int n = 0;
        // Insertion-sorts the keys as they arrive, so ids come back ascending whatever the table
        // order; keys 5, 2, 9 give [2, 5, 9].
        for (Enumeration e = index.keys(); e.hasMoreElements();) {
            int id = ((Integer) e.nextElement()).intValue();
            int j = n++;
            while (j > 0 && ids[j - 1] > id) {
                ids[j] = ids[j - 1];
                j--;
            }
            ids[j] = id;
        }
        return ids;
    }

    /** The stored bytes of a record, null when there is no record with this id. */
    public synchronized byte[] readRecord(int id) {
        ensure();
        Integer rmsId = (Integer) index.get(new Integer(id));
        if (rmsId == null) {
            return null;
        }
        try {
            byte[] rec = store.getRecord(rmsId.intValue());
            // Strips the 4-byte id prefix, so callers get back exactly the bytes put was given.
            byte[] data = new byte[rec.length - 4];
            System.arraycopy(rec, 4, data, 0, data.length);
            return data;
        } catch (RecordStoreException e) {
            throw new StorageException("read " + name + "/" + id + ": " + e);
        }
    }

    public Object getRecord(int id) {
        byte[] data = readRecord(id);
        // A missing record gives null, not an error; a decode failure becomes a StorageException.
        if (data == null) {
            return null;
        }
        try {
            return StreamCodec.deserialize(data);
        } catch (IOException e) {
            throw new StorageException("decode " + name + "/" + id + ": " + e);
        }
    }

    public synchronized int getSizeAvailable() {
        ensure();
        try {
            return store.getSizeAvailable();
        } catch (RecordStoreException e) {
            throw new StorageException("size " + name + ": " + e);
        }
    }

    public synchronized void clear() {
        // Works on an array built before the loop, since remove changes the index while it runs.
        int[] ids = getRecordIds();
        for (int i = 0; i < ids.length; i++) {
            remove(ids[i]);
        }
    }

    public synchronized void flush() {
        if (store != null) {
            try {
                // A failed close is only logged, and the handle is reset either way, so the next
                // call reopens and rescans the store.
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                Logger.debug("close " + name, e);
            }
            store = null;
            index = null;
        }
    }

    public synchronized void deleteStore() {
        // Closed first because RMS refuses to delete an open store. Failures are logged, not
        // thrown. The handle stays in the table, so a later call creates a new empty store under
        // the same name.
        flush();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            Logger.debug("deleteStore " + name, e);
        }
    }

    public String toString() {
        return name;
    }
}
