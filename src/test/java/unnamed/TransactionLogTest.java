/*
 * Exercises TransactionLog over a PackageMap store: changes are logged, walked by state with an
 * index passed in and out, merged when the same item is logged again, moved between states,
 * removed, and read back by a new log over the same store.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TransactionLogTest {

    private static ItemChange change(int itemId, short rcc) {
        return new ItemChange(2, itemId, (short) 0, rcc, (short) 0);
    }

    /** Merges two queued edits of one item into the incoming one; a failed entry is dropped. */
    private static final ChangeMerger MERGER = new ChangeMerger() {
        // Keeps the incoming change whatever the queued one was and reports the merge as done.
        public boolean merge(ItemChange queued, ItemChange incoming, ItemChange[] out, boolean queuedFailed) {
            out[0] = incoming;
            return true;
        }
    };

    @Test
    public void logNextRemoveAndSave() {
        PackageMap store = new PackageMap();
        TransactionLog log = new TransactionLog(store, MERGER);
        ItemChange a = change(11, (short) 1);
        ItemChange b = change(12, (short) 1);
        assertEquals(Result.OK, log.logChange((short) 0, a));
        assertEquals(Result.OK, log.logChange((short) 0, b));

        // nextChange searches from index[0] and writes back the position it found, so the caller
        // steps past it by hand.
        int[] index = { 0 };
        assertSame(a, log.nextChange((short) 0, 1, index));
        assertEquals(0, index[0]);
        index[0]++;
        assertSame(b, log.nextChange((short) 0, 1, index));

        // a second edit of item 11 replaces the queued one in its place
        ItemChange a2 = change(11, (short) 2);
        log.logChange((short) 0, a2);
        index[0] = 0;
        assertSame(a2, log.nextChange((short) 0, 1, index));
        // Still two in state 1: the merge put a2 where a was instead of adding a third.
        assertEquals(2, log.countChangesWithState((short) 0, 1));

        assertEquals(Result.OK, log.updateChangeState((short) 0, b, 2, 0));
        assertTrue(log.hasChangeWithState((short) 0, 2));
        assertTrue(log.resetSendPending((short) 0));

        assertEquals(Result.OK, log.removeChange((short) 0, a2, 0));
        // A second removal of the same change finds nothing and says so.
        assertEquals(Result.NOT_FOUND, log.removeChange((short) 0, a2, 0));

        // A new log over the same store finds b, so the log is kept in the PackageMap; starting at
        // 1 finds nothing, as only b is left.
        TransactionLog reopened = new TransactionLog(store, MERGER);
        index[0] = 0;
        assertSame(b, reopened.nextChange((short) 0, 1, index));
        assertNull(reopened.nextChange((short) 0, 1, new int[] { 1 }));
    }
}
