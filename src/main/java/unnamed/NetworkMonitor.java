package unnamed;

/**
 * The client's network state as the account list and status page show it (one instance, made by
 * AccountManager.getNetworkState()).
 */
final class NetworkMonitor {
    /**
     * 2 connected, 1 connected while an account is still registering (status 1), 3 offline with
     * nothing queued, 0 offline with work waiting.
     */
    byte getStatus() {
        TransportFactory adapter = AccountManager.getConnectionAdapter();
        if (adapter != null && adapter.isConnected()) {
            ObjectSet accounts = AccountManager.getAccountList().getAccounts();
            for (int i = 0; i < accounts.size(); i++) {
                // One account still registering turns the connected state into 1.
                if (((Account) accounts.get(i)).accountStatus == 1) {
                    return 1;
                }
            }
            return 2;
        }
        // Not connected gives 3 when idle, or 0 when queued work is waiting.
        return isIdle() ? (byte) 3 : (byte) 0;
    }

    /**
     * Why the client is not connected: 5 inactive, 0 paused (mail is only checked manually,
     * property 1 off), 3/4 quiet time (weekend/night), -1 none of these.
     */
    int getReason() {
        // Quiet time outranks every other reason.
        if (QuietState.isQuiet()) {
            return QuietState.getQuietReason();
        }
        if (isIdle()) {
            return 5;
        }
        if (AccountManager.getAccountList().getAccounts().size() == 0) {
            return -1;
        }
        // Only the first account's property 1 decides paused. Only FALSE counts, so null is not
        // paused.
        if (Boolean.FALSE.equals(((Account) AccountManager.getAccountList().getAccounts().get(0)).serviceHandler.getValue((short) 0, 0, 1))) {
            return 0;
        }
        return -1;
    }

    /** Offline with no task queued: nothing needs the connection. */
    static boolean isIdle() {
        TransportFactory adapter = AccountManager.getConnectionAdapter();
        // A connected adapter never counts as idle, even with no task queued.
        return (adapter == null || !adapter.isConnected()) && !AccountManager.getInstance().isBusy();
    }
}
