/*
 * Keeps per-account sync state: one data store per content id (256 mail, 257 calendar, 258
 * contacts), a decrementing sync id counter, and a cache of per-store transaction logs. Local
 * deletes, changes and adds go through the persist methods. Each one either serializes a record
 * into slot 6 and hands it to PendingTxLog or the task scheduler, or applies the change at once
 * through the apply, handle and notify methods. The counter lives in slot 5 under key 1, and the
 * logs in slot 5 under the keys from toTxLogId. The inactivity timer fields are static and shared
 * by every account.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;

public final class SyncDataStore {

    /**
     * Only rebuildSyncCache sets this to true.
     */
    boolean cacheRebuilt = false;
    private int accountId;

    /**
     * Counts down from -1; nextSyncId hands out -2, -3 and so on, persisting each value.
     */
    private int currentSyncId;
    private ConnectorSettings dataStores;
    /**
     * Maps a log id from toTxLogId to a PackageMap whose "tx_logs" entry holds that store's log.
     * It is null until initDataStore or rebuildSyncCache runs.
     */
    private ConnectorSettings syncCache;
    private Account account;
    /**
     * removePendingTxFor scans the pending log under this shared lock, while the other
     * synchronized methods lock on the instance.
     */
    public static final Object lock = new Object();

    public SyncDataStore(Account account) {
        this.accountId = account.accountId;
        this.account = account;

        dataStores = new ConnectorSettings();

        // Resets the counter to -1 without writing it; a stored counter is picked up only by
        // rebuildSyncCache.
        resetSyncState(false);
    }

    /**
     * One timer for all accounts, together with when the idle period began and when it was last
     * re-armed.
     */
    public static TimerTask inactivityTimer;
    public static long inactivityStart = 0L;
    public static long lastActivity = 0L;

    /**
     * With reset true, any running timer is cancelled, which zeroes inactivityStart and restarts
     * the idle period now. With false, an existing timer is kept and nothing changes.
     */
    public static void setInactivityTimer(boolean reset) {
        if (reset) {
            cancelInactivityTimer();
        } else {
            if (inactivityTimer != null) {
                return;
            }
        }
        if (inactivityStart == 0L) {
            inactivityStart = System.currentTimeMillis();
            lastActivity = inactivityStart;
        } else {
            lastActivity = System.currentTimeMillis();
        }

        if (Logger.isTraceEnabled()) {
            Logger.info("setInactivityTimer force:" + reset);
        }

        // The task first runs after 60 s and repeats every 60 s. If scheduling throws
        // IllegalStateException it is ignored, yet inactivityTimer keeps the new task, so a later
        // non-reset call returns early.
        inactivityTimer = new InactivityTask(6);
        try {
            AccountManager.schedule(inactivityTimer, 60000L,
                60000L, false);
        } catch (IllegalStateException ignore) {
        }
    }

    public static void cancelInactivityTimer() {
        if (Logger.isTraceEnabled()) {
            Logger.info("cancelInactivityTimer");
        }
        inactivityStart = 0L;
        lastActivity = 0L;

        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            inactivityTimer = null;
        }
    }

    /**
     * Creates the store for 256, 257 or 258 on first use, and any other id returns at once. It
     * marks the store loaded once, then caches that store's log from slot 5 unless the log is
     * already cached.
     */
    public final void initDataStore(short contentId) {

        AbstractSyncMapStore dataStore = (AbstractSyncMapStore) dataStores.get(contentId);
        if (dataStore == null) {
            switch (contentId) {
                case 256:
                    dataStore = new MailDataStore(this);
                    break;
                case 257:
                    dataStore = new CalendarStore(this);
                    break;

                case 258:
                    dataStore = new ContactDataStore(this);
                    break;
                default:
                    return;
            }
            Logger.notice("Datastore " + dataStore.getClass().getName()
                + " added for id:" + contentId);
            dataStores.put(contentId, dataStore);
        }
        if (!dataStore.loaded) {
            dataStore.markLoaded();
        } else {
            Logger.debug("Data store already intialized: " + (int) contentId);
        }

        if (syncCache == null) {
            syncCache = new ConnectorSettings();
        }
        // For example, content 257 maps to log id 4.
        short txCacheId = toTxLogId(contentId);
        if (syncCache.get(txCacheId) == null) { //Don't reload from store unless
            // needed
            ConnectorSettings storedTxLogs = null;
            // A failed read or a missing record leaves an empty log, so initialisation still
            // completes.
            try {
                storedTxLogs = (ConnectorSettings) RecordStore.read(5,
                    accountId, txCacheId);
            } catch (Exception e) {
                Logger.trace("ADC.rebuildSyncCache FAILED to read the Sync Tx Log", e);
            }

            if (storedTxLogs == null) {
                storedTxLogs = new ConnectorSettings();
            }
            PackageMap store = new PackageMap(2);
            store.put("tx_logs", storedTxLogs);
            syncCache.put(txCacheId, store);

        }

        Logger.info("DataStore initialized for content ID: " + contentId);
    }

    /**
     * Marks every registered store loaded and restores the counter from slot 5 key 1, using -1 if
     * it is absent or unreadable. Emptying syncCache means each store's log is re-read on its next
     * initDataStore call.
     */
    public final void rebuildSyncCache() {

        for (int i = 0; i < dataStores.size(); i++) {
            ((AbstractSyncMapStore) dataStores.valueAt(i)).markLoaded();
        }

        try {
            Object o = RecordStore.read(5, accountId, 1);
            if (o == null) {
                currentSyncId = -1;
            } else {
                currentSyncId = ((Integer) o).intValue();
                Logger.warn("Retrieved sync ID counter: " + (currentSyncId));
            }

        } catch (Exception e) {
            Logger.trace("ADC.rebuildSyncCache FAILED to read the stored sync id", e);
            currentSyncId = -1;

        }
        syncCache = new ConnectorSettings();
        cacheRebuilt = true;
    }

    /**
     * The first id after a reset is -2. Once the counter reaches Integer.MIN_VALUE it restarts at
     * -1, so the next id is -2 again and never wraps to a positive value. Every call writes the
     * counter to storage.
     */
    protected final int nextSyncId() {
        if (currentSyncId <= Integer.MIN_VALUE) {
            Logger.warn("Used up all sync ids, Wrapping to the start");
            currentSyncId = -1;
        }
        currentSyncId--;

        Logger.notice("[Z7SyncMapDataStore.nextSyncId()] = " + currentSyncId);

        persistSyncId();
        return currentSyncId;
    }

    public final MailDataStore getMailStore() {
        return (MailDataStore) dataStores.get(256);
    }

    public final AbstractSyncMapStore getDataStore(int contentId) {
        Logger.notice(dataStores.size() + " DSs");
        return (AbstractSyncMapStore) dataStores.get(contentId);
    }

    /**
     * With store true, the -1 is also written to slot 5.
     */
    final void resetSyncState(boolean store) {
        currentSyncId = -1;
        if (store) {
            persistSyncId();
        }
    }

    /**
     * Flushes the handler's change log, drops the cached log and clears the store's items. The
     * store stays in dataStores, so later lookups still find it.
     */
    public final synchronized void deleteDataStore(short dataStoreId) {
        SyncHandler module = account.getServiceItem(dataStoreId);
        if (module != null) {
            module.flushChangeLog();
        }

        if (syncCache != null) {
            short txCacheId = toTxLogId(dataStoreId);
            syncCache.remove(txCacheId);
        }
        AbstractSyncMapStore dataStore = (AbstractSyncMapStore) dataStores
            .get(dataStoreId);
        if (dataStore != null) {
            dataStore.clearAll();
        }

        Logger.info("DataStore deleted for content ID: " + dataStoreId);
    }

    /**
     * Empties slots 6 and 5 for this account and clears every store; the in-memory syncCache and
     * counter are left as they are.
     */
    public final synchronized void clearPendingTx() {
        RecordStore queue = RecordStore.getStore(6,
            accountId);
        queue.clear();

        queue = RecordStore.getStore(5, accountId);
        queue.clear();

        for (int i = dataStores.size() - 1; i >= 0; i--) {
            AbstractSyncMapStore store = (AbstractSyncMapStore) dataStores.valueAt(i);
            if (store != null) {
                store.clearAll();
            }
        }
    }

    /**
     * Flushes the same two slots that clearPendingTx empties.
     */
    public final synchronized void flushPendingTx() {
        RecordStore queue = RecordStore.getStore(6,
            accountId);
        queue.flush();

        queue = RecordStore.getStore(5, accountId);
        queue.flush();
    }

    /**
     * Persisting is refused only when the manager is busy, the account status is not 4 and no
     * handler has unsynced data.
     */
    private boolean canPersist() {
        if (AccountManager.getInstance().isBusy() && account.accountStatus != 4
            && !hasUnsyncedData()) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the delete was applied immediately. Mail deletes are always queued
     * and restart the inactivity timer.
     */
    final boolean persistDelete(PendingChange change) throws IOException {
        short contentId = -1;
        boolean forceSync = false;

        ItemKey key = change.getKey();
        // Keys of any other type leave contentId at -1, so they are never forced.
        if (key.getType() == 101) {
            ItemKey item = (ItemKey) change.getKey();
            contentId = item.storeId;
        }

        if (contentId == 256) {
            forceSync = true;
            setInactivityTimer(true);
        }

        if (canPersist() || forceSync) {
            ChunkBuffer txBuffer = new ChunkBuffer();

            int type = forceSync ? 1 : 0;
            DataOutputStream dos = new DataOutputStream(txBuffer);
            // The low nibble of the header byte is the action, read back by removePendingTxFor as
            // 0 delete, 1 add and 2 change. The high nibble is 1 for forced entries, so a forced
            // delete writes 0x10.
            dos.writeByte(type << 4);
            StreamCodec.writeObject(dos, change);

            // A non-forced entry is submitted with sync true.
            submitPendingTx(txBuffer, dos, !forceSync);
            Logger.notice("Persisting ITEM_DELETED and submitting task to process Pending TX.");

            return false;
        } else {

            // If we can't persist, apply now
            applyItemDelete(change);
            return true;
        }
    }

    /**
     * Property changes are forced. The store id is written as a short right after the header so
     * removePendingTxFor can filter without decoding the change; a forced change writes header
     * 0x12.
     */
    final void persistItemChanged(PendingChange change, Streamable versionStream)
        throws IOException {

        boolean forceSync = false;

        if (versionStream instanceof PropertyChange) {
            forceSync = true;
            setInactivityTimer(true);
        }

        if (canPersist() || forceSync) {
            ChunkBuffer txBuffer = new ChunkBuffer();

            int type = forceSync ? 1 : 0;
            DataOutputStream dos = new DataOutputStream(txBuffer);
            dos.writeByte(2 + (type << 4));

            dos.writeShort(((ItemKey) change.getKey()).storeId);

            StreamCodec.writeObject(dos, change);
            versionStream.writeTo(dos);

            submitPendingTx(txBuffer, dos, !forceSync);

            Logger.notice("Persisting ITEM_CHANGED and submitting task to process Pending TX.");
        } else {
            // If we can't persist, apply now
            handleItemChanged(change, versionStream);
        }
    }

    /**
     * Adds are queued when the caller asks or persisting is allowed. Otherwise the log is flushed
     * and handlers are notified directly.
     */
    final void persistItemAdded(NativeId folder, ItemKey itemKey,
        Streamable changeKey, boolean queue) throws IOException {

        if (queue || canPersist()) {
            ChunkBuffer txBuffer = new ChunkBuffer();
            DataOutputStream dos = new DataOutputStream(txBuffer);

            // The header is always 0x01, so the high nibble is 0 and submitPendingTx flushes the
            // log at once.
            dos.writeByte(1);
            try {
                Logger.notice("Serializing add item data to pending_tx: folder=["
                    + folder + "] item=[" + itemKey + "] changekey=[" + changeKey
                    + "]");

                // removePendingTxFor skips this leading Integer and then reads the folder and key,
                // so the order here must match that reader.
                StreamCodec.writeObject(dos, new Integer(0));
                folder.serialize(dos);
                StreamCodec.writeObject(dos, itemKey);
                changeKey.writeTo(dos);

                Logger.warn(" ...serializing done");
            } catch (Exception e) {
                Logger.debug("Error serializing item to pending_tx! ", e);
            }

            submitPendingTx(txBuffer, dos, true);
            Logger.notice("Persisting ITEM_ADDED and submitting task to process Pending TX.");
        } else {
            PendingTxLog.flush(null, true);
            notifyItemUpdate(folder, itemKey, changeKey);
        }
    }

    /**
     * Appends the buffer to slot 6 as a new record, then reads its first byte back. A high nibble
     * of 0 flushes PendingTxLog directly, and any other value queues a pending-tx task. An append
     * failure is printed but the flush or queue still happens.
     */
    private void submitPendingTx(ChunkBuffer txBuffer, DataOutputStream dos, boolean sync) {

        try {
            RecordStore.append(6, accountId, -1,
                txBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((txBuffer.getBytes()[0] >> 4) == 0) {
            PendingTxLog.flush(null, sync);
        } else {
            queuePendingTx(sync);
        }
        Validator.finish(dos);
    }

    /**
     * createItem resolves the folder for the change's sequence into folders[0]; the handler
     * removes the item only when that succeeds.
     */
    public final void applyItemDelete(PendingChange change) {
        NativeId[] folders = new NativeId[1];
        ItemKey itemKey = (ItemKey) change.getKey();

        AbstractSyncMapStore dataStore = (AbstractSyncMapStore) dataStores
            .get(itemKey.storeId);
        if (dataStore != null) {
            if (Result.isSuccess(dataStore.createItem(change.getSequence(), folders))) {
                SyncHandler dataHandler = account.getServiceItem(itemKey.storeId);
                if (dataHandler != null) {
                    dataHandler.removeItem(folders[0], itemKey);
                }
            }
        }
    }

    /**
     * For property changes, only the unread state and a true property 1054752 are copied into a
     * new holder. If either is present, the stored header and holder are updated and saved, and a
     * low-storage notice is raised if storing fails. Calendar changes notify only when the
     * calendar store exists; other stream types do nothing.
     */
    public final void handleItemChanged(PendingChange change, Streamable versionStream) {

        FolderKey folder = new FolderKey(change.getSequence());

        if (versionStream instanceof PropertyChange) {
            DeviceHolder holder;
            holder = new DeviceHolder();
            PropertyChange events = (PropertyChange) versionStream;
            boolean updateMail = false;
            if (events.properties.containsKey(DeviceHolder.UNREAD)) {
                updateMail = true;
                holder.setUnread(((PropertyChange) versionStream).properties
                    .getBoolean(DeviceHolder.UNREAD, false));
            }

            if (((PropertyChange) versionStream).properties.getBoolean(
                1054752, false)) {
                updateMail = true;
                holder.setFlag(true);
            }

            if (updateMail) {
                try {
                    MailRecord storageRecord = getMailStore()
                        .headerFromSyncItem(change);

                    // Any failure here, including a missing stored holder, is logged and the mail
                    // handler is still notified.
                    DeviceHolder dbHolder = (DeviceHolder) RecordStore.read(
                        3, account.accountId, storageRecord.messageId);

                    dbHolder.setAll(holder);
                    if (!getMailStore().storeHeaderData(storageRecord, dbHolder)) {
                        UiFacade
                            .notifyHandler(
                                8192,
                                "Minnet b\u00f6rjar ta slut. Du b\u00f6r radera n\u00e5gra meddelanden.");
                    }
                    getMailStore().writeHeaderRecord(storageRecord);
                } catch (Exception e) {
                    Logger.debug("itemChanged() failed persisting updated mail", e);
                }
            }
            notifyHandler(256, folder, change, versionStream,
                holder);

        } else if (versionStream instanceof TimeStamp) {
            CalendarStore calendarStore = (CalendarStore) dataStores
                .get(257);
            if (calendarStore != null) {
                notifyHandler(257, folder, change, versionStream,
                    calendarStore.getAppt(((ItemKey) change.getKey()).getItemId()));
            }
        }
    }

    private void notifyHandler(int contentId, NativeId folder, PendingChange change,
        Streamable versionStream, SyncEntry newContent) {

        SyncHandler handler;
        handler = account.getServiceItem(contentId);
        if (handler != null) {
            // The version stream is cast to ItemValue, so callers must pass one that implements
            // it; the request status is fixed at 1.
            handler.updateItem(folder, change.getKey(), (ItemValue) versionStream, null,
                newContent, 1);
        }
    }

    /**
     * Adds are merged into folder 2 of the item's own store; if that lookup fails, nothing
     * happens. Unknown item types leave contentId at -1, so no store matches.
     */
    public final void handleItemAdded(SyncEntry item) {

        Logger.warn("Calling Z7SyncContentHandler.itemChanged()");
        NativeId[] folders = new NativeId[1];

        ItemKey[] newKey = new ItemKey[1];
        ItemValue[] newChangeKey = new ItemValue[1];
        int contentId = -1;
        int requestStatus = 0;

        // Mail items are reported with status 0, while contact and Message items use status 4.
        if (item instanceof DeviceHolder) {
            contentId = 256;
        } else if (item instanceof ContactRecord) {
            contentId = 258;
            requestStatus = 4;
        } else if (item instanceof Message) {
            contentId = 257;
            requestStatus = 4;
        } else {
            Logger.trace("Wrong content added, ignoring");
        }

        AbstractSyncMapStore dataStore = (AbstractSyncMapStore) dataStores
            .get(contentId);
        if (dataStore != null && Result.isSuccess(dataStore.createItem(2, folders))) {
            NativeId folder = folders[0];
            if (Result.isSuccess(dataStore.addItem(folder, item, newKey,
                newChangeKey))) {
                SyncHandler dataHandler = account.getServiceItem(contentId);
                if (dataHandler != null) {
                    dataHandler.updateItem(folder, newKey[0], newChangeKey[0], null,
                        null, requestStatus);
                }

                // Marked not pending only after addItem succeeds.
                item.setPending(false);
            }
        }

    }

    /**
     * Handlers are notified only when a store is registered for the item's store id; 257 and 258
     * get status 4 and all others 0.
     */
    public final void notifyItemUpdate(NativeId folder, ItemKey itemKey,
        Streamable changeKey) {

        AbstractSyncMapStore dataStore = (AbstractSyncMapStore) dataStores
            .get(itemKey.storeId);
        if (dataStore != null) {
            SyncHandler handler = account.getServiceItem(itemKey.storeId);
            int requestStatus = 0;

            switch (itemKey.storeId) {
                case 257:
                case 258:
                    requestStatus = 4;
                    break;
            }

            if (handler != null) {
                handler.updateItem(folder, itemKey, (ItemValue) changeKey, null, null, requestStatus);
            }

        }
    }

    /**
     * A task is scheduled only when slot 6 holds records; notifyViaURC passes straight to the
     * scheduler.
     */
    public final void queuePendingTx(boolean notifyViaURC) {
        synchronized (this) {
            if (hasPendingTx()) {
                Logger.notice(account.accountName + " has  pending TXs");
                Logger.warn("Added PendingTXTask to queue");
                TaskScheduler.submitPendingTx(account, null, false, notifyViaURC);
            }
        }
    }

    private boolean hasPendingTx() {
        synchronized (this) {
            RecordStore queue = RecordStore.getStore(
                6, accountId);
            return !queue.isEmpty();
        }
    }

    public final int getAccountId() {
        return account.accountId;
    }

    /**
     * True when any of the three handlers has items in its transport queue or reports pending
     * work; a missing handler counts as having none.
     */
    public final boolean hasUnsyncedData() {
        if (hasPendingFor((short) 256)
            || hasPendingFor((short) 258)
            || hasPendingFor((short) 257)) {
            return true;
        }

        return false;
    }

    private boolean hasPendingFor(short appClass) {
        SyncHandler service = account.getServiceItem(appClass);
        if (service != null) {
            // A registered handler must return a transport here, since its queue is read without a
            // null check.
            DataGateway outQueue = service.getTransport();

            if (!outQueue.pending.isEmpty() || service.hasPending()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A write failure is only printed, so the in-memory counter can get ahead of storage.
     */
    private void persistSyncId() {
        try {
            RecordStore.write(5, accountId, 1, new Integer(
                currentSyncId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.warn("persisted the m_currentSyncId");
    }

    /**
     * Writes nothing when initDataStore has not cached this store's log; syncCache must already
     * exist.
     */
    public final void saveSyncTxLog(short itemId) {
        short txCacheId = toTxLogId(itemId);
        PackageMap storeCache = (PackageMap) syncCache.get(txCacheId);
        if (storeCache != null) {
            ConnectorSettings store = (ConnectorSettings) storeCache.get("tx_logs");
            Logger.notice("SAVING SYNC_TX_LOG:" + itemId + " " + store);
            RecordStore.write(5, accountId, txCacheId, store);
        }
    }

    /**
     * Overwrites the stored log with an empty one, but the copy cached in syncCache stays as it
     * was.
     */
    public final void resetSyncTxLog(short dataStoreId) {
        short txCacheId = toTxLogId(dataStoreId);

        ConnectorSettings storedTxLogs = new ConnectorSettings();
        RecordStore.write(5, accountId, txCacheId, storedTxLogs);
    }

    public final PackageMap getSyncTxLog(short contentId) {
        short txCacheId = toTxLogId(contentId);
        return (PackageMap) syncCache.get(txCacheId);
    }

    /**
     * Logs use keys 2 to 5 in slot 5, key 1 holds the counter, and an unknown content id maps to
     * 0.
     */
    private static short toTxLogId(short contentId) {
        switch (contentId) {
            case 256:
                return 2;
            case 257:
                return 4;
            case 258:
                return 3;
            case 281:
                return 5;
            default:
                return 0;
        }
    }

    public final Account getAccount() {
        return account;
    }

    /**
     * Reads every pending record with its record number, decodes just enough to find its store id
     * and removes the matches. Records with an unknown action are kept.
     */
    public final void removePendingTxFor(short contentId) {

        synchronized (lock) {
            int[][] index = new int[1][];
            byte[][] pending = PendingTxLog.readEntries(account, index);

            for (int i = 0; i < index[0].length; i++) {
                try {
                    byte[] raw = pending[i];
                    if (raw != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                        DataInputStream dis = new DataInputStream(bais);
                        byte flags = dis.readByte();

                        int n = index[0][i];

                        // Masking with 0x0f drops the forced bit, so a header of 0x12 is handled
                        // as a change.
                        switch (flags & 0x0f) {
                            case 1:
                                StreamCodec.readObject(dis);
                                FolderKey folder = new FolderKey();
                                folder.deserialize(dis);

                                ItemKey itemKey = (ItemKey) StreamCodec.readObject(dis);

                                if (itemKey.storeId == contentId) {
                                    PendingTxLog.remove(account, n);
                                }

                                break;

                            case 2:
                                if (dis.readShort() == contentId) {
                                    PendingTxLog.remove(account, n);
                                }
                                break;

                            case 0:
                                PendingChange change = (PendingChange) StreamCodec
                                    .readObject(dis);
                                if (((ItemKey) change.getKey()).storeId == contentId) {
                                    PendingTxLog.remove(account, n);
                                }
                                break;
                        }

                        dis.close();
                        bais.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (StorageException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
