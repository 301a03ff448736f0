/*
 * Checks that dropping the pending transactions of one store keeps the remaining ones in their
 * queued order, and that an entry added later goes to the end. queue writes each entry straight
 * into record store 6 under the account's id, in one of three layouts picked by its leading type
 * byte. assertQueue reads the entries back through PendingTxLog.readEntries, decodes the same
 * layouts and compares the item ids in order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SyncDataStoreTest {
    @BeforeClass
    public static void up() {
        Emulator.start();
    }

    /**
     * Layouts: type 1 holds Integer 0, FolderKey 2, the item key and an empty PropertyChange. Type
     * 2 holds the store as a short, then a PendingChange. Any other type holds only the
     * PendingChange, whose key carries the store.
     */
    private static void queue(Account account, int type, short store, int itemId) throws IOException {
        ChunkBuffer buffer = new ChunkBuffer();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(type);
        ItemKey key = new ItemKey(store, itemId);
        if (type == 1) {
            StreamCodec.writeObject(out, new Integer(0));
            new FolderKey(2).serialize(out);
            StreamCodec.writeObject(out, key);
            new PropertyChange().writeTo(out);
        } else {
            if (type == 2) {
                out.writeShort(store);
            }
            StreamCodec.writeObject(out, new PendingChange(2, -5, key, null, (short) 0));
        }
        out.flush();
        RecordStore.append(6, account.accountId, -1, buffer);
    }

    /**
     * The decode must follow queue's layouts field by field; otherwise the key is read from the
     * wrong bytes.
     */
    private static void assertQueue(Account account, int[] itemIds) throws IOException {
        int[][] ids = new int[1][];
        byte[][] entries = PendingTxLog.readEntries(account, ids);
        assertEquals(itemIds.length, entries.length);
        for (int i = 0; i < entries.length; i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(entries[i]));
            int type = in.readByte();
            ItemKey key;
            if (type == 1) {
                StreamCodec.readObject(in);
                new FolderKey().deserialize(in);
                key = (ItemKey) StreamCodec.readObject(in);
            } else {
                if (type == 2) {
                    in.readShort();
                }
                key = ((PendingChange) StreamCodec.readObject(in)).getKey();
            }
            assertEquals(itemIds[i], key.getItemId());
        }
    }

    @Test
    public void pendingQueueKeepsItsOrderWhenOneStoreIsDropped() throws IOException {
        Account account = new Account("queue");
        account.accountId = 75;
        SyncDataStore data = new SyncDataStore(account);
        queue(account, 1, (short) 256, 1);
        queue(account, 2, (short) 257, 2);
        // Type 0 entries have no store short; their store is known only from the key inside the
        // PendingChange.
        queue(account, 0, (short) 256, 3);
        queue(account, 1, (short) 257, 4);
        queue(account, 2, (short) 256, 5);

        // Items 2 and 4, the only ones queued under store 257, go; 1, 3 and 5 must stay in that
        // order, with a type-1, a type-0 and a type-2 entry among them.
        data.removePendingTxFor((short) 257);
        assertQueue(account, new int[] { 1, 3, 5 });

        queue(account, 0, (short) 256, 6);
        // Commits store 6 after item 6 is appended, then checks that it reads back last, after 1,
        // 3 and 5.
        RecordStore.commit(6);
        assertQueue(account, new int[] { 1, 3, 5, 6 });
    }
}
