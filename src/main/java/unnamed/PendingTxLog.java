package unnamed;

/**
 * The queue of pending transactions of an account (store 6), in the order they were appended.
 */
final class PendingTxLog {
    private PendingTxLog() {
    }

    /** Starts a run over all queued transactions of each account that has some and is not offline. */
    static void flush(ChangeListener listener, boolean retry) {
        ElementArray accounts = AccountManager.getAccountList().list();
        while (accounts.hasNext()) {
            Account account = (Account) accounts.next();
            // Offline accounts (status 4) and empty queues are skipped.
            if (account.accountStatus != 4 && !RecordStore.getStore(6, account.accountId).isEmpty()) {
                TaskScheduler.submitPendingTx(account, listener, true, retry);
            }
        }
    }

    static byte[][] readEntries(Account account, int[][] ids) {
        RecordStore store = RecordStore.getStore(6, account.accountId);
        // ids[0] receives the record ids in the same order as the returned entries, so each entry
        // can be removed by its id.
        ids[0] = store.getRecordIds();
        byte[][] entries = new byte[ids[0].length][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = store.readRecord(ids[0][i]);
        }
        return entries;
    }

    /**
     * Takes one entry out of the queue by an id that readEntries reported.
     */
    static void remove(Account account, int id) throws StorageException {
        RecordStore.deleteRecord(6, account.accountId, id);
    }
}
