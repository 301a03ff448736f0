package unnamed;

/**
 * Marks an account as syncing while a mail check runs, so the screens can show it.
 */
public final class SyncGuard {
    private SyncGuard() {
    }

    public static void begin(Account account) {
        // Set before notifying, so screens that redraw on the notice read the new flag.
        account.syncing = true;
        UiFacade.notifyHandlerStatus(account, (byte) -1, (byte) -1);
    }

    public static void end(Account account) {
        account.syncing = false;
        UiFacade.notifyHandlerStatus(account, (byte) -1, (byte) -1);
    }
}
