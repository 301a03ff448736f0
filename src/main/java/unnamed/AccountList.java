package unnamed;

/**
 * The accounts of the client, kept in store (16, 0) with the account id as record id, plus the
 * selected account and the accounts still being set up.
 */
public final class AccountList {
    private final ObjectSet accounts = new ObjectSet();
    private final ObjectSet pending = new ObjectSet();
    private Account selected;

    AccountList() {
        // A record that reads as null or throws is skipped and logged, so one bad record does not
        // keep the other accounts from loading.
        RecordStore store = RecordStore.getStore(16, 0);
        int[] ids = store.getRecordIds();
        for (int i = 0; i < ids.length; i++) {
            try {
                Account account = (Account) store.getRecord(ids[i]);
                if (account != null) {
                    accounts.addElement(account);
                }
            } catch (Exception e) {
                Logger.trace("Account record " + ids[i] + " not readable", e);
            }
        }
    }

    public ObjectSet getAccounts() {
        return accounts;
    }

    public ElementArray list() {
        return accounts.copyElements();
    }

    public int count() {
        return accounts.size();
    }

    public synchronized Account findAccount(int accountId) {
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.elementAt(i);
            if (account.accountId == accountId) {
                return account;
            }
        }
        return null;
    }

    /** Saves a listed account; once it left the initial status 1 (and is not being removed, 5) it is set up. */
    public synchronized void update(Account account) {
        if (accounts.contains(account)) {
            if (account.accountStatus != 1 && account.accountStatus != 5) {
                pending.removeElement(account);
            }
            // Only a listed account is written, so updating an account that was already removed
            // does not put its record back.
            RecordStore.write(16, 0, account.accountId, account);
        }
    }

    /** Lists a new account (giving it the next free id) and keeps it as being set up. */
    public synchronized void register(Account account) {
        // -1 means no id yet. The new id is one above the highest listed id and at least 1: ids 1
        // and 4 give 5, and an empty list gives 1.
        if (account.accountId == -1) {
            int id = 1;
            for (int i = 0; i < accounts.size(); i++) {
                id = Math.max(id, ((Account) accounts.elementAt(i)).accountId + 1);
            }
            account.accountId = id;
        }
        // Registering a listed account again only rewrites its record and adds no duplicate to
        // either set.
        if (!accounts.contains(account)) {
            accounts.addElement(account);
            pending.addElement(account);
        }
        RecordStore.write(16, 0, account.accountId, account);
    }

    /** Drops an account with all its records. */
    public synchronized void remove(Account account) {
        accounts.removeElement(account);
        pending.removeElement(account);
        // Cleared so getSelected never returns a removed account.
        if (selected == account) {
            selected = null;
        }
        RecordStore.deleteRecord(16, 0, account.accountId);
        int[] types = { 1, 2, 3, 5, 6, 9, 12, 13 };
        for (int i = 0; i < types.length; i++) {
            RecordStore.deleteStore(types[i], account.accountId);
        }
        for (int content = 256; content <= 258; content++) {
            // These stores are keyed per content as account id plus content shifted by 4 bits.
            // Account 2 gives 4098, 4114 and 4130.
            RecordStore.deleteStore(4, account.accountId + (content << 4));
        }
    }

    /** True when an account already uses the login (e-mail, else user name) of these connector settings. */
    public synchronized boolean contains(ConnectorSettings connector) {
        String email = connector.getString(1052676, "");
        String user = connector.getString(1052685, "");
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.elementAt(i);
            // The e-mail decides when the settings have one, and the user name is compared only
            // when they don't. With both empty nothing matches.
            if (email.length() > 0 ? email.equalsIgnoreCase(account.email)
                    : user.length() > 0 && user.equals(account.username)) {
                return true;
            }
        }
        return false;
    }

    /** The accounts registered but not yet logged in. */
    public ObjectSet getPendingChanges() {
        return pending;
    }

    public Account getSelected() {
        return selected;
    }

    public void select(Account account) {
        selected = account;
    }

    public Account getFirst() {
        return accounts.isEmpty() ? null : (Account) accounts.elementAt(0);
    }

    public synchronized Account getCalendarAccount() {
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.elementAt(i);
            if (account.isCalendarEnabled()) {
                return account;
            }
        }
        return null;
    }
}
