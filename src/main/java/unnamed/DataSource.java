package unnamed;

/** The change log of one content service of an account, kept in the account's sync tx log store. */
final class DataSource extends TransactionLog {

    private final SyncDataStore stores;

    private final short content;

    DataSource(SyncDataStore stores, Provider merger, short content) {
        super(stores.getSyncTxLog(content), merger);
        this.stores = stores;
        this.content = content;
    }

    public Result save() {
        // The account's tx log store is saved even when the log's own save fails; the caller gets
        // the log's result.
        Result result = super.save();
        stores.saveSyncTxLog(content);
        return result;
    }
}
