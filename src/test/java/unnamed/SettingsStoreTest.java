/*
 * Checks three things about SettingsStore: a value written through it survives a reopen, a service
 * switched on through the account is stored, and rewriting the current value leaves the store
 * clean. Each test builds its own unregistered account with a distinct id (71, 72, 73) and fresh
 * SettingsStore instances. Reads made after RecordStore.commit come from a new instance, not from
 * the one that was written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsStoreTest {
    @BeforeClass
    public static void up() {
        // Started once, before any test builds a SettingsStore.
        Emulator.start();
    }

    private static Account account(int id) {
        Account account = new Account("test" + id);
        account.accountId = id;
        return account;
    }

    @Test
    public void valueWrittenIsReadBackAfterReopen() {
        Account account = account(71);
        SettingsStore store = new SettingsStore(account, null);
        // Before any write this setting reads 7, so a read of 30 afterwards can only come from the
        // write.
        assertEquals(new Integer(7), store.getValue((short) 256, 0, 1));
        store.setValue(new DateRequest((short) 256, 0, 1, new Integer(30)), true);
        assertTrue(store.isDirty());

        // The commit comes before the second instance is built, so the reopened store reads what
        // was committed rather than the first instance's memory.
        RecordStore.commit(9);
        SettingsStore reopened = new SettingsStore(account, null);
        assertEquals(new Integer(30), reopened.getValue((short) 256, 0, 1));
        // The per-service store's lookup has to agree with getValue on the reopened store.
        assertEquals(new Integer(30), reopened.getStore((short) 256).lookup(0, 1));
    }

    @Test
    public void serviceSwitchedOnIsSavedForARestart() {
        Account account = account(73);
        account.serviceHandler = new SettingsStore(account, null);
        account.activateService((short) 257, false);

        RecordStore.commit(9);
        // The switch made through activateService shows in a store built afterwards as byte 1
        // under key -10001.
        assertEquals(new Byte((byte) 1), new SettingsStore(account, null).getValue((short) 257, 0, -10001));
    }

    @Test
    public void sameValueIsNotAChange() {
        SettingsStore store = new SettingsStore(account(72), null);
        // FALSE is what this key already holds, so the write must not mark the store dirty; the
        // dispatched TRUE that follows must.
        store.setValue(new DateRequest((short) 256, 0, 7, BoolValues.FALSE), false);
        assertFalse(store.isDirty());
        store.getStore((short) 256).dispatchChange(0, 7, BoolValues.TRUE, false);
        assertTrue(store.isDirty());
        assertEquals(BoolValues.TRUE, store.getValue((short) 256, 0, 7));
    }
}
