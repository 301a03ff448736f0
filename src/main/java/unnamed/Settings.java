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

    public Account getAccount() {
        return currentAccount();
    }

    public Account accountById(int accountId) {
        return accounts.findAccount(accountId);
    }

    /** True when an account syncs the calendar, so the calendar tab is shown. */
    public boolean hasPendingChanges() {
        return accounts.getCalendarAccount() != null;
    }
}
