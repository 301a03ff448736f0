package unnamed;

/**
 * The account registry AccountManager keeps: the stored accounts and which one is current.
 */
public final class Settings {
    public final AccountList accounts = new AccountList();

    public Account defaultAccount() {
        return accounts.getFirst();
    }

    /** The selected account, else the first. */
    public Account currentAccount() {
        Account account = accounts.getSelected();
        return account != null ? account : accounts.getFirst();
    }

    public Account accountById(int accountId) {
        return accounts.findAccount(accountId);
    }

    /** A value of the persistent property table (AccountManager.getProperties()). */
    public Object get(int key) {
        // Reads AccountManager's table, not any account's values.
        return AccountManager.getProperties().get(key);
    }

    public Object put(int key, Object value) {
        return AccountManager.getProperties().put(key, value);
    }

    /** True when an account syncs the calendar, so the calendar tab is shown. */
    public boolean hasPendingChanges() {
        // Reports only whether some account syncs the calendar.
        return accounts.getCalendarAccount() != null;
    }
}
