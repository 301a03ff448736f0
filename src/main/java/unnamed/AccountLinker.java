package unnamed;

import java.util.Vector;

/**
 * Called when the login of a new account is cancelled (status 5, removing): an account of that id
 * still in the registry's set of accounts being set up is dropped from the account list.
 */
final class AccountLinker {
    static void link(Object pendingChanges, int accountId) {
        Vector pending = (Vector) pendingChanges;
        // remove() also drops the account from the pending set. When that is the set walked here,
        // counting down keeps the unvisited indexes valid.
        for (int i = pending.size() - 1; i >= 0; i--) {
            Account account = (Account) pending.elementAt(i);
            if (account.accountId == accountId) {
                AccountManager.getAccountList().remove(account);
            }
        }
    }
}
