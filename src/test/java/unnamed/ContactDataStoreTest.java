/*
 * Checks that a contact arriving from sync is written to the account's contact store under a
 * generated uid, and that deleting by the returned key removes it again. Setup registers one
 * account and builds the app only when no instance exists yet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactDataStoreTest {
    @BeforeClass
    public static void up() {
        Emulator.start();
        AccountManager.settings = new Settings();
        Account account = new Account("Kontakter");
        account.serviceHandler = new SettingsStore(account, null);
        AccountManager.settings.accounts.register(account);
        // Other tests in the same run may already have built the app, so a second instance is made
        // only when none exists.
        if (AccountManager.getInstance() == null)
            new MailApp(null);
    }

    private static ObjectSet pair(Object value) {
        ObjectSet pair = new ObjectSet();
        // Each field value is stored with an empty settings object first and the value second,
        // which is the part ContactCodec.pairValue reads back.
        pair.add(new ConnectorSettings());
        pair.add(value);
        return pair;
    }

    @Test
    public void contactFromSyncIsStoredWithUidAndRemoved() {
        Account account = AccountManager.getDefaultAccount();
        ContactDataStore store = new ContactDataStore(new SyncDataStore(account));
        SyncEntry received = new SyncEntry();
        received.put(0, pair("Anna Svensson"));
        received.put(5, pair("anna@example.com"));
        ItemKey[] key = new ItemKey[1];
        ItemValue[] value = new ItemValue[1];

        assertEquals(Result.OK, store.addItem(new FolderKey(0), received, key, value));
        // The key's id is the uid string, and the stored record carries the same uid under 4098.
        String uid = (String) ((ContactKey) key[0]).id;
        ContactRecord stored = account.getContactStore().getContact(uid);
        assertNotNull(stored);
        assertEquals("Anna Svensson", ContactCodec.pairValue(stored, 0));
        assertEquals(uid, stored.getString(4098, null));

        assertEquals(Result.OK, store.deleteItem(new FolderKey(0), key[0]));
        assertNull(account.getContactStore().getContact(uid));
    }
}
