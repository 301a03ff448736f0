/*
 * Checks that map items written through ContactDataStore are still there after a commit and a
 * fresh store is built for the same account: an item added, changed and removed, items whose
 * native id is -1, and queued changes that are settled or dropped through SyncMap. Each test uses
 * a different account id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AbstractSyncMapStoreTest {
    @BeforeClass
    public static void up() {
        Emulator.start();
    }

    private static ContactDataStore reopen(Account account) {
        // Commits pending records, then builds a new store and rebuilds its sync cache, so later
        // lookups read only what was persisted.
        RecordStore.commit(4);
        ContactDataStore store = new ContactDataStore(new SyncDataStore(account));
        store.rebuildSyncCache();
        return store;
    }

    private static PendingChange find(ContactDataStore store, ItemKey key) {
        // One-element array used as an out parameter; the result stays null when no item matches
        // the key.
        PendingChange[] found = new PendingChange[1];
        store.getMapItemByIdentifier(key, found);
        return found[0];
    }

    @Test
    public void mapItemAddedChangedAndRemovedAcrossReopen() {
        Account account = new Account("map");
        account.accountId = 73;
        ItemKey key = new ItemKey((short) 258, 12);
        PropertyChange unread = new PropertyChange();
        unread.setUnread(true);

        ContactDataStore store = new ContactDataStore(new SyncDataStore(account));
        // The second argument, -2, is read back as the revision and later used to delete the item.
        store.addMapItem(new PendingChange(1, -2, key, unread, (short) 0));
        store = reopen(account);
        PendingChange item = find(store, key);
        assertEquals(-2, item.getRevision());
        assertTrue(unread.matches(item.getValue()));

        PropertyChange read = new PropertyChange();
        read.setUnread(false);
        item.setValue(read);
        // A queued next change is stored too; hasNext after the reopen shows that the chain was
        // written.
        item.setNext(new PendingChange(1, -2, key, unread, (short) 0));
        store.updateMapItem(item);
        store = reopen(account);
        item = find(store, key);
        assertTrue(read.matches(item.getValue()));
        assertTrue(item.hasNext());

        // Deletes by the same id -2 given when the item was added; the item count then drops to
        // zero.
        store.deleteMapItem(-2);
        store = reopen(account);
        assertNull(find(store, key));
        assertEquals(0, store.getStoredCount());
    }

    @Test
    public void itemWithoutNativeIdIsNotStored() {
        Account account = new Account("nokey");
        account.accountId = 74;
        ContactDataStore store = new ContactDataStore(new SyncDataStore(account));
        // Both items have native id -1, and neither is counted after the reopen.
        store.addMapItem(new PendingChange(1, -3, new ItemKey((short) 258, -1), null, (short) 0));
        store.addMapItem(new PendingChange(1, -4, new ItemKey((short) 258, -1), null, (short) 0));
        assertEquals(0, reopen(account).getStoredCount());
    }

    /** A map item with one local change queued behind it (lcc 1). */
    private static PendingChange chained(int syncId, ItemKey key) {
        PendingChange item = new PendingChange(1, syncId, key, null, (short) 0);
        PendingChange change = new PendingChange(1, syncId, key, null, (short) 0);
        // Lcc 1 marks the queued change that forceCompleteChanges settles below.
        change.setLcc((short) 1);
        item.setNext(change);
        return item;
    }

    @Test
    public void settledAndDroppedChangesLeaveTheStoredItemToo() {
        Account account = new Account("chain");
        account.accountId = 76;
        ContactDataStore store = new ContactDataStore(new SyncDataStore(account));
        // The store is passed as both data stores, so the sync map's changes are written to the
        // records that reopen reads.
        SyncMap map = new DataGateway(new ConnectionManager(new TransportFactory()), null, (byte) 76, (short) 258,
                null, store, store, (short) 0).getSyncMap();
        ItemKey settled = new ItemKey((short) 258, 14), dropped = new ItemKey((short) 258, 15);
        store.addMapItem(chained(-6, settled));
        store.addMapItem(chained(-7, dropped));
        // Settles -6 at lcc 1 and clears -7 outright; after the reopen, neither stored item may
        // still have a next change.
        map.forceCompleteChanges(-6, (short) 1, (short) 0);
        map.clearPendingChanges(-7);
        store = reopen(account);
        assertFalse(find(store, settled).hasNext());
        assertFalse(find(store, dropped).hasNext());
    }
}
