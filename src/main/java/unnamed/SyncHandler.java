/*
 * Connects a local data store, a sync map of item ids and change counters, a change log and a
 * transport. Received packages are read and each item change is routed to add, update, delete or
 * prune handling against the store and the map. Local edits reported through updateItem,
 * removeItem and pruneItem are logged and wrapped into outgoing packages. Outgoing work is staged
 * in a single pendingPackage that sendUntilDone flushes before another type is built. Sent
 * packages are kept in sentPackages under their hash code, so acknowledgements and delivery
 * failures can be matched to them later. beginSyncTransaction and endSyncTransaction must be
 * paired, and most methods lock the instance so this shared state changes on one thread at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The constructor registers this object as the transport's handler. getTransportListener also
 * falls back to it as the send callback, so per-package delivery results return through
 * onSendSucceeded, onSendFailed and onSendTimeout.
 */
public class SyncHandler implements SendListener

{
	private static final Logger log = Logger.getInstance();

	/**
	 * This value is only ever compared with 0. In mode 0 a remote change that conflicts with a
	 * live local item is answered with CONFLICT, and prepareSync resets the store version to 0.
	 * Any other mode holds the change and resolves the conflict locally.
	 */
	private int syncMode;
	private SyncMap itemMap;
	private AbstractSyncMapStore dataStore;
	private DataGateway transport;
	private TransactionLog changeLog;

	// all access to the following is synchronized by this instance
	private SyncPackage pendingPackage;
	/**
	 * Holds the sum of the itemCount values passed to beginSyncTransaction since the outermost
	 * begin. For example, begin(5) followed by a nested begin(3) leaves it at 8.
	 */
	private int transactionCount;
	/**
	 * Reset to zero by the outermost beginSyncTransaction and lowered by releaseSlot, which clamps
	 * it at zero.
	 */
	private int pendingCount;
	/**
	 * Nesting depth of open sync transactions. hasPending tests it for being above zero, and the
	 * outermost begin and end are recognised by it moving from and back to zero.
	 */
	protected int pendingTransactions;
	/**
	 * The highest-priority end reason seen in the current transaction. setEndReason ranks the
	 * candidates, and endSyncTransaction clears it once the outermost transaction ends.
	 */
	private int pendingEndReason;
	/**
	 * Both this flag and needsCommit are set when a local change is logged while a transaction is
	 * open. Either one makes the outermost endSyncTransaction force the transport transaction to
	 * end.
	 */
	private boolean hasChanges;
	private boolean batchMode;
	private boolean needsCommit;
	private boolean isRecovering;
	/**
	 * Packages sent with a delivery listener, keyed by an Integer of the package's hashCode. That
	 * same Integer travels as the send token, so failure callbacks and acknowledgements can look
	 * the package up and remove it.
	 */
	private PackageMap sentPackages;
	/**
	 * Transfer listeners that are told per item how a package's delivery ended. The data store is
	 * added here when it implements TransferListener.
	 */
	private ObjectSet listeners;

	/**
	 * Construction order matters: the sync map is taken from the transport before this handler
	 * registers itself with that transport. The short syncMode is widened into the int field.
	 */
	public SyncHandler(short syncMode, Object owner, AbstractSyncMapStore dataStore,
		DataGateway transport, TransactionLog changeLog, boolean batchMode)
	{
		this.syncMode = syncMode;
		this.dataStore = dataStore;
		this.transport = transport;
		this.changeLog = changeLog;
		this.pendingPackage = null;
		this.transactionCount = 0;
		this.pendingCount = 0;
		this.pendingTransactions = 0;
		this.pendingEndReason = 0;
		this.hasChanges = false;
		this.batchMode = batchMode;
		this.needsCommit = false;
		this.isRecovering = false;
		this.sentPackages = new PackageMap();
		this.listeners = new ObjectSet();
		// The sync map is the transport's own object, so any change the handler makes to it is
		// seen by other users of that transport.
		this.itemMap = this.transport.getSyncMap();
		this.transport.setHandler(this);
		if (dataStore instanceof TransferListener) {
			this.listeners.add(dataStore);
		}
		// When the change log reports that entries were still marked as being sent, they are reset
		// and an error-level log records the recovery.
		if (this.changeLog.resetSendPending((short)0)) {
			Logger.error("Recovering items that were in delivery during last shutdown");
		}
	}

	/**
	 * Only type 2 does anything here: it sends the items collected during the chunk loop as a
	 * response package. The slot is nulled afterwards so a later call cannot send the same items
	 * again. The returned Result is always OK.
	 */
	private synchronized Result finishPackage(Object token, int type, ObjectSet [] items)
	{
		Result result = Result.OK;

		if (type == 2) {
			if (items[0] != null) {
				this.sendItemsPackage(token, items);
				items[0] = null;
			}
		}

		return result;
	}

	/**
	 * Reads one incoming package from the stream, then calls transferChunk with this handler until
	 * it returns false. An error reported by any chunk replaces the return value, but later chunks
	 * still run, so the last error seen wins. The thread yields and a GC is requested between
	 * chunks. A failed read skips chunk processing and is returned as is.
	 */
	public final synchronized Result receiveStream(Object token, InputStream input, int type)
	{
		ObjectSet [] items = null;

		if (Logger.isVerboseEnabled()) {
			try {
				// available() is only used for this verbose log line, and an IOException from it
				// is ignored so logging cannot stop the read.
				Logger.debug(input.available() + " bytes data received");
			} catch (IOException ex) {
			}
		}

		// read data package
		SyncPackage incomingPkg = new SyncPackage(this, (short) 0, type, this.itemMap.getStoreVersion());
		// The caller's token is stored on the package before reading. The package was built with
		// the map's current store version.
		incomingPkg.setToken(token);
		Result result = incomingPkg.read(input);
		if (Result.isSuccess(result)) {
			// One-element arrays act as out parameters throughout: transferChunk fills sendResult
			// and items, and finishPackage then reads items.
			Result [] sendResult = new Result[1];
			sendResult[0] = Result.OK;
			items = new ObjectSet [1];
			while (incomingPkg.transferChunk(this, sendResult, items)) {
				if (Result.isError(sendResult[0])) {
					result = sendResult[0];
				}
				Thread.yield();
				System.gc();
			}
			this.finishPackage(token, type, items);
		}
		return result;
	}

	/**
	 * The data store is loaded before any dispatch, and a load error is returned wrapped without
	 * touching the item. Operation 4 and operation 5 have their own handlers. Every other
	 * operation, including add, update, delete and prune, goes through processReceivedItemChange.
	 */
	public final synchronized SyncItemSetting processReceivedItem(Object token, ItemChange item)
	{
		Result result = Result.OK;
		if (Result.isError(result = this.dataStore.load())) {
			return new SyncItemSetting(result);
		} else {
			switch (item.getOperation())
			{
				case 4:
					return this.processPendingChange(token, item);
				case 5:
					return this.processItemRemotelyChanged(item);
				default:
					return this.processReceivedItemChange(token, item);
			}
		}
	}

	/**
	 * For a known item with a key, reads its current data from the store and wraps it in an
	 * operation-5 change. The change is appended to a staged package, which is then forced out. An
	 * item missing from the map falls through and returns OK with nothing sent.
	 */
	private synchronized SyncItemSetting processPendingChange(Object token, ItemChange item)
	{
		Result result = Result.OK;
		PendingChange itemSync = this.itemMap.getSyncItem(item.getItemId());
		if (itemSync != null) {
			ItemKey itemKey = itemSync.getKey();
			if (itemKey == null) {
				return new SyncItemSetting(Result.NOT_FOUND);
			}

			NativeId [] folderIds = new NativeId[1];
			if (Result.isError(result = this.itemMap.getItemDb(item.getParentId(), folderIds))) {
				return new SyncItemSetting(result);
			}
			NativeId folderId = folderIds[0];

			SyncEntry [] itemData = new SyncEntry[1];
			if (Result.isError(
				result = this.dataStore.getItem(folderId, itemSync.getKey(), itemData)))
			{
				return new SyncItemSetting(result);
			}
			ItemChange itemChange = new ItemChange(item.getParentId(), itemSync.getRevision(), itemSync.getLcc(), itemSync.getRcc(), itemSync.getMask());
			itemChange.setOperation(5);
			itemChange.setData(itemData[0]);
			// With conditions 6, sendUntilDone sends a staged package only when its type differs
			// from 7. A staged package of the same type is kept, so the change below is appended
			// to it instead of starting a new one.
			if (Result.isError(result = this.sendUntilDone(6, 7))) {
				return new SyncItemSetting(result);
			}
			if (this.pendingPackage == null) {
				this.pendingPackage = new SyncPackage(this, (short) 7, 3, this.itemMap.getStoreVersion());
				this.pendingPackage.setToken(token);
			}
			this.pendingPackage.addItem(itemChange);
			// flushPackages forces the staged package out immediately, whether or not it is full.
			result = this.flushPackages(2);
		}
		return new SyncItemSetting(result);
	}

	/**
	 * Applies received data to an existing item. The store updates the item and hands back a
	 * possibly new key and value, which the map then records along with the incoming revision. An
	 * unknown id gives UNKNOWN_ITEM and an entry without a key gives NOT_FOUND. A map failure is
	 * logged and its error is returned.
	 */
	private synchronized SyncItemSetting processItemRemotelyChanged(ItemChange item)
	{
		Result result = Result.OK;
		PendingChange itemSync = this.itemMap.getSyncItem(item.getItemId());
		if (itemSync == null) {
			return new SyncItemSetting(Result.UNKNOWN_ITEM);
		} else {
			ItemKey itemKey = itemSync.getKey();
			if (itemKey == null) {
				return new SyncItemSetting(Result.NOT_FOUND);
			} else {
				NativeId [] folderIds = new NativeId[1];
				if (Result.isError(result = this.itemMap.getItemDb(item.getParentId(), folderIds))) {
					return new SyncItemSetting(result);
				}
				NativeId folderId = folderIds[0];
				ItemKey [] modifiedItemKey = new ItemKey[1];
				ItemValue [] modifiedItemValue = new ItemValue[1];
				if (Result.isError(
					result = this.dataStore.updateItemWithChanges(folderId, itemSync.getKey(), item.getData(), modifiedItemKey, modifiedItemValue)))
				{
					return new SyncItemSetting(result);
				}
				ItemKey newItemKey = modifiedItemKey[0];
				ItemValue newItemValue = modifiedItemValue[0];
				if (Result.isError(
					result =
						this.itemMap.modifyItem(
							item.getParentId(),
							item.getItemId(),
							newItemKey,
							newItemValue,
							item.getRevision())))
				{
					Logger.error("itemRemotelyChanged failed in processReceivedItemResponse, result: " + result);
				}
			}
		}
		return new SyncItemSetting(result);
	}

	/**
	 * Decides what to do when the remote last-change counter is behind the local one. Both out
	 * flags are cleared first, so the mode-0 CONFLICT return leaves them false. A live local item
	 * facing an add or update is rejected in mode 0, and in other modes it is held with
	 * conflictDetected set. A hidden or pending item, or a delete or prune, lets the change
	 * through: the local lcc is copied onto the incoming item and the item is held.
	 */
	private synchronized SyncItemSetting resolveConflict(ItemChange item, PendingChange itemSync, boolean [] holdItem, boolean [] conflictDetected)
	{
		SyncItemSetting result = null;
		holdItem[0] = false;
		conflictDetected[0] = false;
		if (!itemSync.isHiddenOrPending()
			&& item.getOperation() != 3
			&& item.getOperation() != 6)
		{
			if (this.syncMode == 0) {
				Logger.info(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " lrc="
						+ itemSync.getRcc()
						+ " rlc="
						+ item.getRemoteLcc()
						+ " lc="
						+ itemSync.getLcc()
						+ "], detected conflict.  Ignoring change so that it can be resolved on the server first.");
				// The returned change carries the local lcc together with the incoming revision,
				// so the reply tells the remote side which local counter it collided with.
				ItemChange itemChange = new ItemChange(item.getParentId(), item.getItemId(), itemSync.getLcc(), item.getRevision(), item.getItemKind());
				return new SyncItemSetting(Result.CONFLICT, itemChange);
			} else {
				holdItem[0] = true;
				conflictDetected[0] = true;
				result = new SyncItemSetting(Result.OK);
			}
		} else {
			if (itemSync.isHiddenOrPending()) {
				Logger.info("Received conflict for item that was locally removed, ignoring change.");
			} else if (
				item.getOperation() == 3
				|| item.getOperation() == 6)
			{
				Logger.info("Received conflict of delete or prune for item that was not locally removed, allowing change to go through.");
			}
			item.setLcc(itemSync.getLcc());
			result = new SyncItemSetting(Result.OK);
			holdItem[0] = true;
		}
		return result;
	}

	/**
	 * Applies an add, update, delete or prune to an item already in the map, after gating on
	 * counters. An incoming revision at or below the stored rcc is dropped when the entry's status
	 * is nonzero. A missing local key means the item was dissociated. A remote lcc below the local
	 * lcc goes to resolveConflict, and one above it is rejected as INVALID. A result of
	 * CONFLICT_RESOLVED signals that the change was held.
	 */
	private synchronized SyncItemSetting processExistingItemChange(ItemChange item, PendingChange itemSync)
	{
		Logger.debug(
			"Z7SyncContentHandler processReceivedItemChangeForExistingItem called with item id "
				+ item.getItemId());
		ItemKey newItemKey = null;
		ItemValue newItemValue = null;
		Result result = Result.OK;

//      Check if we should apply the change based on the relative revision
//        numbers.  If the change is old, we ignore it as it is probably
//        outdated and should not overwrite the current revision of the item.

		ItemChange origItem = item;
		// Worked example: with a stored rcc of 5, an incoming revision of 5 or lower is returned
		// as OBSOLETE. If the local entry is hidden or pending it is returned as DISSOCIATED
		// instead.
		if (item.getRevision() <= itemSync.getRcc() && itemSync.getStatus() != 0) {
			if (Logger.isLoggingEnabled()) {
				Logger.notice(
					"[itm="
						+ origItem.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " lrc="
						+ itemSync.getRcc()
						+ " rlc="
						+ item.getRemoteLcc()
						+ " lc="
						+ itemSync.getLcc()
						+ "], rc <= lrc, received obsolete update, ignoring");
			}
			return new SyncItemSetting(itemSync.isHiddenOrPending() ? Result.DISSOCIATED : Result.OBSOLETE);
		}
		if (itemSync.getKey() == null) {
			if (Logger.isLoggingEnabled()) {
				Logger.notice(
					"[itm="
						+ origItem.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " lrc="
						+ itemSync.getRcc()
						+ " rlc="
						+ item.getRemoteLcc()
						+ " lc="
						+ itemSync.getLcc()
						+ "], was dissociated locally, informing remote server");
			}
			return new SyncItemSetting(Result.DISSOCIATED);
		}

		boolean [] holdItem = new boolean[1];
		holdItem[0] = false;
		boolean [] conflictDetected = new boolean[1];
		conflictDetected[0] = false;

		NativeId [] folderIds = new NativeId[1];
		// The folder is resolved from the entry's stored sequence value, which is its current
		// local parent. That folder is used for store updates and deletes, and the parent id
		// carried by the change is looked up separately below.
		if (Result.isError(result = this.itemMap.getItemDb(itemSync.getSequence(), folderIds))) {
			Logger.error(
				"[itm="
					+ origItem.getItemId()
					+ " rc="
					+ item.getRevision()
					+ " lrc="
					+ itemSync.getRcc()
					+ " rlc="
					+ item.getRemoteLcc()
					+ " lc="
					+ itemSync.getLcc()
					+ "], failed to get native folder id from sync folder id, result: "
					+ result);
			return new SyncItemSetting(result);
		}
		NativeId folderId = folderIds[0];

		// Worked example: with a local lcc of 3, a remote lcc of 2 enters conflict handling,
		// though only when the change carries data. A remote lcc of 4 returns INVALID. A remote
		// lcc of 3 goes straight on to apply the change.
		if (item.getRemoteLcc() < itemSync.getLcc()) {
			SyncItemSetting conflictResult;
			if (
				item.getData() != null
					&& Result.isError(
						(conflictResult = this.resolveConflict(item, itemSync, holdItem, conflictDetected)).getSyncResult()))
			{
				return conflictResult;
			}
		} else if (item.getRemoteLcc() > itemSync.getLcc()) {
			Logger.error(
				"[itm="
					+ origItem.getItemId()
					+ " rc="
					+ item.getRevision()
					+ " lrc="
					+ itemSync.getRcc()
					+ " rlc="
					+ origItem.getRemoteLcc()
					+ " lc="
					+ itemSync.getLcc()
					+ "], rlc > lc, invalid state and update.  We should force a full refresh to get the state consistent again but we do not yet so some issues may appear.");
			return new SyncItemSetting(itemSync.isHiddenOrPending() ? Result.DISSOCIATED : Result.INVALID);
		}

		NativeId [] itemFolderIds = new NativeId[1];
		if (Result.isError(result = this.itemMap.getItemDb(item.getParentId(), itemFolderIds))) {
			Logger.error(
				"[itm="
					+ origItem.getItemId()
					+ " rc="
					+ item.getRevision()
					+ " lrc="
					+ itemSync.getRcc()
					+ " rlc="
					+ item.getRemoteLcc()
					+ " lc="
					+ itemSync.getLcc()
					+ "], failed to get native updated folder id from updated sync folder id, result: "
					+ result);
			return new SyncItemSetting(result);
		}
		NativeId updatedFolderId = itemFolderIds[0];
		// curDatabase is the folder used afterwards to re-read and re-log a held item.
		NativeId curDatabase = (folderId != null ? folderId : updatedFolderId);
		// we use the updated folder id only if the old one is not available

		if (item.getOperation() == 1
			|| item.getOperation() == 2)
		{
			// An add or update for an item that was already removed locally is not applied.
			// DISSOCIATED then skips the held-item step at the end of this method.
			if (itemSync.isHiddenOrPending()) {
				Logger.info(
					"[itm="
						+ origItem.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " lrc="
						+ itemSync.getRcc()
						+ " rlc="
						+ item.getRemoteLcc()
						+ " lc="
						+ itemSync.getLcc()
						+ "], received update or add for item that has already been removed, ignoring");
				result = Result.DISSOCIATED;
			} else {
				ItemKey [] modifiedItemKey = new ItemKey[1];
				NativeId [] newFolderIds = new NativeId[1];
				ItemValue [] modifiedItemValue = new ItemValue[1];
				// Entries with key type 1 are folders: the folder is updated and the out key is
				// taken from newFolderIds. All other items go through updateItemWithChanges, which
				// returns the new key and value.
				if (itemSync.getKey().getType() == 1) {
					FolderData data = new FolderData(item.getData());
					if (Result.isError(result = this.dataStore.updateFolder()))
					{
						Logger.error(
							"[itm="
								+ origItem.getItemId()
								+ " rc="
								+ item.getRevision()
								+ " lrc="
								+ itemSync.getRcc()
								+ " rlc="
								+ item.getRemoteLcc()
								+ " lc="
								+ itemSync.getLcc()
								+ "], updateFolder call failed, result: "
								+ result);
						return new SyncItemSetting(result);
					}
					modifiedItemKey[0] = newFolderIds[0];
				} else if (
					Result.isError(
						result =
							this.dataStore.updateItemWithChanges(
								folderId,
								itemSync.getKey(),
								item.getData(),
								modifiedItemKey,
								modifiedItemValue)))
				{
					Logger.error(
						"[itm="
							+ origItem.getItemId()
							+ " rc="
							+ item.getRevision()
							+ " lrc="
							+ itemSync.getRcc()
							+ " rlc="
							+ item.getRemoteLcc()
							+ " lc="
							+ itemSync.getLcc()
							+ "], updateItem call failed, result: "
							+ result);
					return new SyncItemSetting(result);
				}
				newItemKey = modifiedItemKey[0];
				newItemValue = modifiedItemValue[0];
				Result mapResult;
				if (Result.isError(
					mapResult =
						this.itemMap.modifyItem(
							item.getParentId(),
							item.getItemId(),
							newItemKey,
							newItemValue,
							item.getRevision())))
				{
					Logger.error(
						"[itm="
							+ origItem.getItemId()
							+ " rc="
							+ item.getRevision()
							+ " lrc="
							+ itemSync.getRcc()
							+ " rlc="
							+ item.getRemoteLcc()
							+ " lc="
							+ itemSync.getLcc()
							+ "], itemRemotelyChanged failed, result: "
							+ mapResult);
					return new SyncItemSetting(mapResult);
				} else {
					// Even on success the store can answer DISSOCIATED. The map entry is then
					// marked removed with the flag set, so the local copy stops being tracked.
					if (result.equals(Result.DISSOCIATED)) {
						this.itemMap.removeItemMark(itemSync.getRevision(), true);
					}
				}
			}
		} else if (item.getOperation() == 3)
		{
			// A delete for an entry that is already hidden is accepted as OK without touching the
			// store.
			if (itemSync.isHidden()) {
				Logger.info(
					"[itm="
						+ origItem.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " lrc="
						+ itemSync.getRcc()
						+ " rlc="
						+ item.getRemoteLcc()
						+ " lc="
						+ itemSync.getLcc()
						+ "], received delete for item that has already been deleted, ignoring");
				result = Result.OK;
			} else {
				if (itemSync.getKey().getType() == 1) {
					// Map entries under a folder are removed recursively before the folder itself
					// is deleted in the store. This way no child mapping points into a folder that
					// no longer exists.
					this.removeFolderItems(item.getItemId());
					if (Result.isError(result = this.dataStore.deleteFolder((NativeId) itemSync.getKey()))) {
						Logger.error(
							"[itm="
								+ origItem.getItemId()
								+ " rc="
								+ item.getRevision()
								+ " lrc="
								+ itemSync.getRcc()
								+ " rlc="
								+ item.getRemoteLcc()
								+ " lc="
								+ itemSync.getLcc()
								+ "], deleteFolder failed, result: "
								+ result);
						return new SyncItemSetting(result);
					}
				} else {
					if (Result.isError(result = this.dataStore.deleteItem(folderId, itemSync.getKey()))) {
						if (Logger.isTraceEnabled()) {
							Logger.info(
								"[itm="
									+ origItem.getItemId()
									+ " rc="
									+ item.getRevision()
									+ " lrc="
									+ itemSync.getRcc()
									+ " rlc="
									+ item.getRemoteLcc()
									+ " lc="
									+ itemSync.getLcc()
									+ "], deleteItem failed, result: "
									+ result);
						}
						return new SyncItemSetting(result);
					}
				}
				Result mapResult;
				// The map keeps the removed entry stamped with the incoming revision. An obsolete
				// update that arrives later then fails the revision check above.
				if (Result.isError(mapResult = this.itemMap.removeItemKeep(item.getItemId(), item.getRevision())))
				{
					Logger.error(
						"[itm="
							+ origItem.getItemId()
							+ " rc="
							+ item.getRevision()
							+ " lrc="
							+ itemSync.getRcc()
							+ " rlc="
							+ item.getRemoteLcc()
							+ " lc="
							+ itemSync.getLcc()
							+ "], itemRemotelyDeleted failed, result: "
							+ mapResult);
					return new SyncItemSetting(mapResult);
				}
			}
		} else if (item.getOperation() == 6)
		{
			// A prune for an entry that is already pending is accepted as OK.
			if (itemSync.isPending()) {
				Logger.info(
					"[itm="
						+ origItem.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " lrc="
						+ itemSync.getRcc()
						+ " rlc="
						+ item.getRemoteLcc()
						+ " lc="
						+ itemSync.getLcc()
						+ "], received prune for item that has already been pruned, ignoring");
				result = Result.OK;
			} else {
				// Pruning a folder marks only its non-folder children as removed, leaving the
				// folder entry itself in place. Other items are removed from the map with a flag
				// and the incoming revision.
				if (itemSync.getKey().getType() == 1) {
					result = this.markFolderItemsRemoved(item.getItemId());
				}
				else if (Result.isError(result = this.itemMap.removeItemFlagged(item.getItemId(), item.getRevision()))) {
					Logger.error(
						"[itm="
							+ origItem.getItemId()
							+ " rc="
							+ item.getRevision()
							+ " lrc="
							+ itemSync.getRcc()
							+ " rlc="
							+ item.getRemoteLcc()
							+ " lc="
							+ itemSync.getLcc()
							+ "], itemRemotelyPruned failed, result: "
							+ result);
					return new SyncItemSetting(result);
				}
			}
		} else {
			Logger.error(
				"[itm="
					+ origItem.getItemId()
					+ " rc="
					+ item.getRevision()
					+ " lrc="
					+ itemSync.getRcc()
					+ " rlc="
					+ item.getRemoteLcc()
					+ " lc="
					+ itemSync.getLcc()
					+ "], item received with unknown operation type "
					+ item.getOperation()
					+ ", ignoring");
			return new SyncItemSetting(Result.INVALID);
		}

		// A held item becomes CONFLICT_RESOLVED. When a real conflict was detected, its changes
		// are first marked pending in the change log. The item is then re-read from the store and
		// reported again through updateItem with flag 1, so the local version is queued to go back
		// out. A failure of that re-log only logs a warning.
		if (holdItem[0] && result != Result.DISSOCIATED) {
			if (conflictDetected[0]) {
				this.changeLog.markChangesPending((short) 0, itemSync.getRevision(), item.getRevision());
				SyncEntry [] processedData = new SyncEntry[1];
				this.dataStore.processItemWithEntries(curDatabase, itemSync.getKey(), processedData, null);
				if (Result.isError(
					result =
						this.updateItem(
							curDatabase,
							itemSync.getKey(),
							itemSync.getTail().value,
							null,
							processedData[0],
							1)))
				{
					Logger.warn("Error trying to notify of local change for conflict resolution.  Change shouldn't be lost but a problem has been encountered.");
				}
			}
			result = Result.CONFLICT_RESOLVED;
		}

		return new SyncItemSetting(result);
	}

	/**
	 * Creates a local item for a remote add that the map does not yet know. The change must carry
	 * data and be operation 1. When a local duplicate key is present, the duplicate is marked
	 * removed and its data merged with the incoming data. The remote id is then pointed at the
	 * surviving key. Otherwise the item or folder is added to the store and a new map entry is
	 * created.
	 */
	private synchronized SyncItemSetting processNewItemChange(ItemChange item)
	{
		Logger.debug(
			"Z7SyncContentHandler processReceivedItemChangeForNewItem called with item id "
				+ item.getItemId());

		ItemKey newItemKey = null;
		ItemValue newItemValue = null;
		Result result = Result.OK;

		if (item.getData() == null)
		{
			Logger.error(
				"[itm="
					+ item.getItemId()
					+ " rc="
					+ item.getRevision()
					+ " rlc="
					+ item.getRemoteLcc()
					+ "], item data was null, update invalid");
			return new SyncItemSetting(Result.INVALID);
		}

		if (item.getOperation() != 1)
		{
			Logger.error(
				"[itm="
					+ item.getItemId()
					+ " rc="
					+ item.getRevision()
					+ " rlc="
					+ item.getRemoteLcc()
					+ "], update type: "
					+ item.getOperation()
					+ " not an add in the add case, update invalid");
			return new SyncItemSetting(Result.INVALID);
		}

		if (Logger.isLoggingEnabled() && item.getItemKind() == 1) {
			FolderData folderData = new FolderData(item.getData());
			String folderName = folderData.getName();
			Logger.notice(
				"About to try adding folder name="
					+ folderName
					+ " id="
					+ item.getItemId()
					+ " parent_id="
					+ item.getParentId());
		}

		NativeId [] itemFolderIds = new NativeId[1];
		if (Result.isError(result = this.itemMap.getItemDb(item.getParentId(), itemFolderIds))) {
			Logger.error(
				"[itm="
					+ item.getItemId()
					+ " rc="
					+ item.getRevision()
					+ " rlc="
					+ item.getRemoteLcc()
					+ "], failed to get native folder id from sync folder id, result: "
					+ result);
			return new SyncItemSetting(result);
		}
		NativeId folderId = itemFolderIds[0];
		ItemKey [] conflictingItemKey = new ItemKey[1];
		int flags = item.getFlags();
		// Flag bit 1 asks the store to prepare a duplicate search before the add. Its error aborts
		// the add.
		if ((flags & 1) != 0) {
			if (Result.isError(result = this.dataStore.prepare()))
			{
				Logger.error(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " rlc="
						+ item.getRemoteLcc()
						+ "], failed to search for a duplicate item, result: "
						+ result);
				return new SyncItemSetting(result);
			}
		}

		ItemKey conflictingKey = conflictingItemKey[0];

		if (conflictingKey != null) {
			// There is a local duplicate item to the incoming item
			if (Result.isError(result = this.removeItem(folderId, conflictingKey))
				&& !result.equals(Result.NOT_FOUND))
			{
				// NOT_FOUND is tolerated because the duplicate may have no map entry yet. Any
				// other failure aborts before the store is modified.
				Logger.error(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " rlc="
						+ item.getRemoteLcc()
						+ "], failed to mark the duplicate item as deleted in the client side, result: "
						+ result);
				return new SyncItemSetting(result);
			}
			SyncEntry [] localDuplicate = new SyncEntry[1];
			if (Result.isError(result = this.dataStore.getItem(folderId, conflictingKey, localDuplicate)))
			{
				Logger.error(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " rlc="
						+ item.getRemoteLcc()
						+ "], failed to retrieve the data of local duplicate item, result: "
						+ result);
				return new SyncItemSetting(result);
			}
			SyncEntry duplicateData = localDuplicate[0];
			SyncEntry [] mergedData = new SyncEntry[1];
			// Flag bit 2 merges the two sides and bit 4 picks which one is kept. Both bits set
			// merges into the local duplicate, bit 2 alone merges into the incoming data, bit 4
			// alone keeps the duplicate unmerged, and neither keeps the incoming data.
			// mergeEntries always gets the kept side first.
			if ((flags & 2) != 0) {
				if ((flags & 4) != 0) {
					this.dataStore.mergeEntries(duplicateData, item.getData());
					mergedData[0] = duplicateData;
				} else {
					this.dataStore.mergeEntries(item.getData(), duplicateData);
					mergedData[0] = item.getData();
				}
			} else {
				mergedData[0] =
					((flags & 4) != 0) ? duplicateData : item.getData();
			}

			ItemKey [] unmodifiedItemKey = new ItemKey[1];
			ItemValue [] unmodifiedItemValue = new ItemValue[1];
			ItemKey [] modifiedItemKey = new ItemKey[1];
			ItemValue [] modifiedItemValue = new ItemValue[1];

			SyncEntry mergedItemData = mergedData[0];
			Result updateResult;
			if (Result.isError(
				updateResult =
					this.dataStore.updateItem(folderId, conflictingKey, mergedItemData, unmodifiedItemKey, unmodifiedItemValue)))
			{
				Logger.error(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " rlc="
						+ item.getRemoteLcc()
						+ "], failed to update item, result: "
						+ updateResult);
				return new SyncItemSetting(updateResult);
			}

			ItemKey newKey = unmodifiedItemKey[0];
			ItemValue newValue = unmodifiedItemValue[0];

			ItemKey conflictingUpdatedKey = modifiedItemKey[0];
			ItemValue conflictingUpdatedValue = modifiedItemValue[0];

			// Any map entry still pointing at the old duplicate key is moved to the key returned
			// by the store. NOT_FOUND is accepted here as well.
			if (Result.isError(result = this.itemMap.replaceItem(conflictingKey, conflictingUpdatedKey))
				&& !result.equals(Result.NOT_FOUND))
			{
				Logger.error(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " rlc="
						+ item.getRemoteLcc()
						+ "], Failed to re-associate duplicate item, result: "
						+ result);
				return new SyncItemSetting(result);
			}

			/* Make the remote item point to the merged item instead of the local deleted one */
			if (Result.isError(
				result =
					this.itemMap.changeItem(
						item.getParentId(),
						item.getItemId(),
						newKey != null ? newKey : conflictingKey,
						conflictingUpdatedValue != null ? conflictingUpdatedValue : newValue,
						item.getItemKind(),
						item.getRemoteLcc(),
						false)))
			{
				Logger.error(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " rlc="
						+ item.getRemoteLcc()
						+ "], failed to update item in the sync map, result: "
						+ result);
				return new SyncItemSetting(result);
			}
			if (updateResult.equals(Result.DISSOCIATED)) {
				this.itemMap.removeItemMark(item.getItemId(), true);
			}

			SyncEntry [] processedItemData = new SyncEntry[1];
			if (Result.isError(
				result = this.dataStore.getItem(folderId, newKey, processedItemData)))
			{
				Logger.error(
					"Failed to retrieve the reformatted data from data store, result: " + result);
				return new SyncItemSetting(result);
			}

			// The merged item is re-read in its store-formatted form and reported as a local
			// change with flag 1. The merged result therefore goes back to the remote side, and
			// this updateItem result becomes the method's result.
			result =
				this.updateItem(
					folderId,
					conflictingKey,
					newValue,
					null,
					processedItemData[0],
					1);
		} else {
			ItemKey [] newItemKeys = new ItemKey[1];
			NativeId [] folderIds = new NativeId[1];
			ItemValue [] newItemValues = new ItemValue[1];
			if (item.getItemKind() == 1)
			{
				FolderData data = new FolderData(item.getData());
				Logger.notice("FOLDER GOT FOLDER GOT FOLDER GOT");
				// Folders (kind 1) are created with the remote item id and get their key from
				// folderIds. No value is produced on this path, so the map step below is skipped
				// for them.
				if (Result.isError(result = this.dataStore.createItem(item.getItemId(), folderIds))) {
					Logger.error(
						"[itm="
							+ item.getItemId()
							+ " rc="
							+ item.getRevision()
							+ " rlc="
							+ item.getRemoteLcc()
							+ "], addFolder failed");
					return new SyncItemSetting(result);
				}
				newItemKeys[0] = folderIds[0];
			} else if (Result.isError(result = this.dataStore.addItem(folderId, item.getData(), newItemKeys, newItemValues))) {
				Logger.error(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " rlc="
						+ item.getRemoteLcc()
						+ "], addItem failed");
				return new SyncItemSetting(result);
			}
			newItemKey = newItemKeys[0];
			newItemValue = newItemValues[0];
			// Without a value from the store no mapping is written. The store's own result is
			// still returned.
			if (newItemValue != null) {
				Result mapResult;
				// The last argument is true only when the store answered NEW_ITEM. The entry's
				// kind is taken from the new key's type, not from the incoming change.
				if (Result.isError(
					mapResult =
						this.itemMap.changeItem(
							item.getParentId(),
							item.getItemId(),
							newItemKey,
							newItemValue,
							newItemKey.getType(),
							item.getRevision(),
							result.equals(Result.NEW_ITEM))))
				{
					Logger.error(
						"[itm="
							+ item.getItemId()
							+ " rc="
							+ item.getRevision()
							+ " rlc="
							+ item.getRemoteLcc()
							+ "], itemRemotelyAdded failed, result: "
							+ mapResult);
					return new SyncItemSetting(mapResult);
				}
				if (result.equals(Result.DISSOCIATED)) {
					this.itemMap.removeItemMark(item.getItemId(), true);
				}
			} else {
				Logger.error("Adding a new item did not yield a change key - could not add mapping for the item");
			}
		}
		return new SyncItemSetting(result);
	}

	private synchronized SyncItemSetting processReceivedItemChange(Object token, ItemChange item)
	{
		if (Logger.isVerboseEnabled()) {
			Logger.debug(
				"Z7SyncContentHandler::processReceivedItemChange called with item id "
					+ item.getItemId());
		}

		// Guards against a null change before the map lookup.
		if (item == null) {
			Logger.error("Warning, received invalid (null) change item, ignoring.");
			return new SyncItemSetting(Result.INVALID);
		}

		// check update status first
		PendingChange itemSync = this.itemMap.getSyncItem(item.getItemId());
		// A known entry goes to existing-item handling unless it is complete and the change is an
		// add. A complete entry receiving an add is therefore handled as a new item.
		if (itemSync != null
			&& (itemSync.isComplete() == false || item.getOperation() != 1))
		{
			Logger.info(
				"[itm="
					+ item.getItemId()
					+ " rc="
					+ item.getRevision()
					+ " lrc="
					+ itemSync.getRcc()
					+ " rlc="
					+ item.getRemoteLcc()
					+ " lc="
					+ itemSync.getLcc()
					+ "], processing received change");
			return this.processExistingItemChange(item, itemSync);
		} else {
			// A delete or prune for an id the map does not hold has nothing to act on. It is
			// answered OK, so the remote side does not treat it as a failure.
			if (item.getOperation() == 6
				|| item.getOperation() == 3)
			{
				// Received prune or delete for an unknown item, ignore
				Logger.info(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " rlc="
						+ item.getRemoteLcc()
						+ "], got prune or delete for unknown item, ignoring as obsolete");
				return new SyncItemSetting(Result.OK);
			} else {
				// Unknown item
				Logger.info(
					"[itm="
						+ item.getItemId()
						+ " rc="
						+ item.getRevision()
						+ " rlc="
						+ item.getRemoteLcc()
						+ "], processing received change for yet unknown item");
				return this.processNewItemChange(item);
			}
		}
	}

	/**
	 * Flushes the map and refreshes the store before sending any staged package whose type is not
	 * 3. A staged type-3 package is reused. In mode 0 the store version is reset before a new
	 * package is built, so that package carries version 0. The request is then forced out.
	 */
	public final synchronized Result prepareSync()
	{
		// make sure everything is flushed and ready for synchronization
		this.itemMap.flush();
		this.dataStore.refresh();

		Result result = Result.OK;
		if (Result.isError(result = this.sendUntilDone(6, 3))) {
			return result;
		}
		if (this.syncMode == 0) {
			this.itemMap.setStoreVersion(0);
		}
		if (this.pendingPackage == null) {
			this.pendingPackage = new SyncPackage(this, (short) 3, 1, this.itemMap.getStoreVersion());
		}

		return this.flushPackages(2);
	}

	/**
	 * Drops the staged package unsent, clears the change log and zeroes the transaction depth.
	 * Entries already in sentPackages are left as they are. Returns the store's status.
	 */
	public final synchronized Result resetSync()
	{
		this.itemMap.flush();
		this.changeLog.clear();
		this.pendingTransactions = 0;
		this.pendingPackage = null;
		Result result = this.dataStore.getStatus();
		return result;
	}

	public final synchronized Result getStatus()
	{
		return this.dataStore.getDefaultStatus();
	}

	/**
	 * Follows the same pattern as prepareSync with type 8. Packages of other types go out first
	 * and a staged type-8 request is reused.
	 */
	public final synchronized Result requestFolderSync()
	{
		Result result = Result.OK;
		if (Result.isError(result = this.sendUntilDone(6, 8))) {
			return result;
		}
		if (this.pendingPackage == null) {
			this.pendingPackage = new SyncPackage(this, (short) 8, 1, this.itemMap.getStoreVersion());
		}
		// make sure the sync request is sent
		return this.flushPackages(2);
	}

	/**
	 * Only the outermost begin, found by the depth being zero, resets the counters and end reason
	 * and starts a map pass. Nested begins just add to transactionCount and raise the depth.
	 */
	public final synchronized Result beginSyncTransaction(int itemCount)
	{
		if (Logger.isLoggingEnabled()) {
			Logger.notice(
				"beginSyncTransaction(" + itemCount + "), pending(" + this.pendingTransactions + ")");
		}
		Result result = Result.OK;
		if (this.hasPending() == false) {
			this.pendingCount = 0;
			this.transactionCount = 0;
			this.pendingEndReason = 0;
			this.itemMap.beginPass();
		}
		this.transactionCount += itemCount;
		this.incrementPending();
		return result;
	}

	/**
	 * Ends one level without requesting a commit.
	 */
	public final Result endTransaction()
	{
		return this.endSyncTransaction(false);
	}

	/**
	 * The commit request is sticky until the outermost end. When the depth returns to zero and
	 * there were changes or a commit, the transport is told to end its transaction with force, and
	 * the flags and end reason are cleared. An end without a matching begin is logged and still
	 * returns OK.
	 */
	public synchronized Result endSyncTransaction(boolean commit)
	{
		if (Logger.isLoggingEnabled()) {
			Logger.notice("endSyncTransaction() (" + this.pendingTransactions + ")");
		}
		Result result = Result.OK;
		if (commit) {
			this.needsCommit = true;
		}
		if (this.hasPending()) {
			int count = this.decrementPending();

			if (count == 0 && (this.hasChanges || this.needsCommit)) {
				boolean forcePackage = true;
				this.setEndReason(forcePackage, 0);
				this.hasChanges = false;
				this.needsCommit = false;
				this.pendingEndReason = 0;
			}
		} else {
			Logger.error("Warning: endSyncTransaction called when there were no more pending transactions to end");
		}
		return result;
	}

	/**
	 * These two counter helpers are not synchronized themselves. Their callers here are
	 * synchronized methods.
	 */
	protected int incrementPending()
	{
		return ++this.pendingTransactions;
	}

	protected int decrementPending()
	{
		return --this.pendingTransactions;
	}

	/**
	 * Unsynchronized read of the depth counter. True whenever at least one transaction is open.
	 */
	public boolean hasPending()
	{
		boolean hasPending = false;
		if (this.pendingTransactions > 0) {
			hasPending = true;
		}
		return hasPending;
	}

	public final synchronized int getPendingCount()
	{
		return this.pendingCount;
	}

	/**
	 * Each call frees one slot however many were asked for, and the count never drops below zero.
	 */
	public final synchronized void releaseSlot(int count)
	{
		this.pendingCount--;
		if (this.pendingCount < 0) {
			this.pendingCount = 0;
		}
	}

	/**
	 * Records a local add or change for the item keyed by syncKey in the folder given by nativeId.
	 * An unknown folder returns NOT_FOUND_FOLDER. A pruned entry is dissociated only when flag bit
	 * 1 or 2 is set, and is otherwise IGNORED; a deleted entry is always dissociated. A locked
	 * entry is updated in place, and any other entry is written as an add.
	 */
	public final synchronized Result updateItem(NativeId nativeId, ItemKey syncKey,
		ItemValue syncValue, ItemKey contentId, SyncEntry itemData, int itemFlags)
	{
		int[] itemId = new int[1];
		if (Result.isError(this.itemMap.getItemIdFromDb(nativeId, itemId))) {
			return Result.NOT_FOUND_FOLDER;
		}

		Result decision = Result.IGNORED;
		// ask the sync map for the item in question
		int[] mapId = new int[1];
		PendingChange itemSync = null;
		if (Result.isSuccess(this.itemMap.getItemId(syncKey, mapId))) {
			itemSync = this.itemMap.getSyncItem(mapId[0]);

			if (Logger.isLoggingEnabled()) {
				Logger.notice(
					"Existing item, sync ID found in the map "
						+ (itemSync == null ? "-1" : itemSync.getRevision() + " (" + itemSync.getSequence() + ")"));
			}
		} else if (Logger.isLoggingEnabled()) {
			Logger.notice("New item, sync ID not found in the map");
		}

		// Flag bits used below: bit 1 locks the entry, bit 2 also forces a pruned entry through,
		// bit 4 sets flag 1 on the logged change, and bit 8 hides it so nothing is logged.
		ItemKey mappedItemKey = syncKey;
		// check the existing item
		if (itemSync != null && itemSync.isPending()) {
			if ((itemFlags & 1) != 0 || (itemFlags & 2) != 0) {
				if (Logger.isLoggingEnabled()) {
					Logger.notice("Forcing update by dissociating the item " + syncKey);
				}
				decision = this.itemMap.dissociateItem(syncKey);
				itemSync = null;
			} else {
				if (Logger.isLoggingEnabled()) {
					Logger.notice(
						"Item: " + mapId[0] + "(" + itemId[0] + ") ignoring change for pruned item");
				}
				return Result.IGNORED;
			}
		} else if (itemSync != null && itemSync.isHidden()) {
			if (Logger.isTraceEnabled()) {
				Logger.info("Forcing update of deleted item by dissociating the item " + syncKey);
			}
			decision = this.itemMap.dissociateItem(syncKey);
			itemSync = null;
		}
		// A failed dissociation is returned before the map is written. A successful one leaves
		// itemSync null, so the entry is written again as an add.
		if (Result.isError(decision)) {
			if (Logger.isTraceEnabled()) {
				Logger.info("Operation failed: " + decision);
			}
			return decision;
		}

		if (itemSync != null && itemSync.isLocked()) {
			short lcc = itemSync.getLcc();
			boolean locked = (itemFlags & 1) != 0;
			// The entry is rewritten with the new key, value and flags. An update is logged only
			// if its lcc then differs from the value read before the write. Otherwise decision
			// stays IGNORED and the transaction flags are left alone.
			boolean hidden = (itemFlags & 8) != 0;
			// update handle and keys
			this.itemMap.addItemWithFlags(itemId[0], mapId[0], mappedItemKey, syncValue, locked, hidden);
			if (Logger.isLoggingEnabled()) {
				Logger.notice(
					"Item "
						+ mapId[0]
						+ " ("
						+ itemId[0]
						+ ") of type "
						+ (mappedItemKey == null ? -1 : mappedItemKey.getType())
						+ " was changed");
			}
			if (lcc != itemSync.getLcc()) {
				ItemChange itemChange = new ItemChange(itemId[0], mapId[0], itemSync.getLcc(), itemSync.getRcc(), itemSync.getMask());
				itemChange.setOperation(2);
				itemChange.setData(itemData);
				if ((itemFlags & 4) != 0) {
					itemChange.setFlags(1);
				}
				if (!hidden) {
					if (Logger.isVerboseEnabled()) {
						Logger.debug("Logging update for item " + itemChange.getItemId());
					}
					this.changeLog.logChange((short) 0, itemChange);
					decision = this.setEndReason(false, 2);
				}
			}
		} else {
			// an item not yet in the map gets a new sync id
			if (itemSync == null) {
				// A new sync id is drawn only for entries absent from the map. An existing entry
				// that is neither locked, pruned nor deleted keeps its id but is still logged as
				// an add.
				if (Result.isError(decision = this.itemMap.nextSyncId(mapId))) {
					return decision;
				}
			}
			this.itemMap.addItem(itemId[0], mapId[0], mappedItemKey, syncValue, syncKey.getType());
			if (Logger.isLoggingEnabled()) {
				Logger.notice(
					"Item "
						+ mapId[0]
						+ " ("
						+ itemId[0]
						+ ") of type "
						+ syncKey.getType()
						+ " was added");
			}
			if ((itemSync = this.itemMap.getSyncItem(mapId[0])) != null) {
				ItemChange itemChange = new ItemChange(itemId[0], mapId[0], itemSync.getLcc(), itemSync.getRcc(), itemSync.getMask());
				itemChange.setOperation(1);
				// Data is attached only when it has content, so an add with empty data is logged
				// without a payload.
				if (itemData != null && itemData.hasContent()) {
					itemChange.setData(itemData);
				}
				if ((itemFlags & 4) != 0) {
					itemChange.setFlags(1);
				}
				if ((itemFlags & 8) == 0) {
					if (Logger.isVerboseEnabled()) {
						Logger.debug("Logging add for item " + itemChange.getItemId());
					}
					this.changeLog.logChange((short) 0, itemChange);
					decision = this.setEndReason(false, 1);
				}
			}
		}
		// Changes made inside an open transaction are remembered. The last endSyncTransaction
		// then ends the transport transaction with force.
		if (!decision.equals(Result.IGNORED)) {
			// Outside a transaction only the transport's end call inside setEndReason runs. Inside
			// one, the change is remembered for the outermost endSyncTransaction.
			if (this.hasPending()) {
				this.hasChanges = true;
				this.needsCommit = true;
			}
		}
		return decision;
	}

	/**
	 * A key the map does not hold returns NOT_FOUND. A live entry is removed, a delete is logged
	 * with end reason 3, and the flags are set inside a transaction. An entry already hidden or
	 * pending gives IGNORED with nothing logged, though the notice still says removed.
	 */
	public final synchronized Result removeItem(NativeId nativeId, ItemKey syncKey)
	{
		int[] itemId = new int[1];
		if (Result.isError(this.itemMap.getItemIdFromDb(nativeId, itemId))) {
			return Result.NOT_FOUND_FOLDER;
		}

		Result decision = Result.IGNORED;
		// ask the sync map for the item in question
		int[] mapId = new int[1];
		PendingChange itemSync = null;
		if (Result.isSuccess(this.itemMap.getItemId(syncKey, mapId))) {
			if ((itemSync = this.itemMap.getSyncItem(mapId[0])) != null && !itemSync.isHiddenOrPending()) {
				this.itemMap.removeItem(mapId[0]);
				ItemChange itemChange = new ItemChange(itemId[0], mapId[0], itemSync.getLcc(), itemSync.getRcc(), itemSync.getMask());
				itemChange.setOperation(3);
				this.changeLog.logChange((short) 0, itemChange);
				decision = this.setEndReason(false, 3);
			}
			if (Logger.isLoggingEnabled()) {
				Logger.notice("Item: " + mapId[0] + " removed");
			}
		} else {
			return Result.NOT_FOUND;
		}

		if (!decision.equals(Result.IGNORED)) {
			if (this.hasPending()) {
				this.hasChanges = true;
				this.needsCommit = true;
			}
		}
		return decision;
	}

	/**
	 * Works like removeItem but logs a prune with end reason 6. Entries with mask 1 are treated as
	 * folders, the same test removeFolderItems uses to recurse: their children are marked removed
	 * and the entry is rewritten with no key or value. Other entries are marked removed without
	 * the flag.
	 */
	public final synchronized Result pruneItem(NativeId nativeId, ItemKey syncKey)
	{
		int[] itemId = new int[1];
		if (Result.isError(this.itemMap.getItemIdFromDb(nativeId, itemId))) {
			return Result.NOT_FOUND_FOLDER;
		}

		Result decision = Result.IGNORED;
		int[] mapId = new int[1];
		PendingChange itemSync = null;
		if (Result.isSuccess(this.itemMap.getItemId(syncKey, mapId))) {
			if ((itemSync = this.itemMap.getSyncItem(mapId[0])) != null && !itemSync.isHiddenOrPending()) {
				if (itemSync.getMask() == 1) {
					this.markFolderItemsRemoved(mapId[0]);
					this.itemMap.addItemWithFlags(itemId[0], mapId[0], null, null, false, false);
				} else {
					this.itemMap.removeItemMark(mapId[0], false);
				}
				ItemChange itemChange = new ItemChange(itemId[0], mapId[0], itemSync.getLcc(), itemSync.getRcc(), itemSync.getMask());
				itemChange.setOperation(6);
				this.changeLog.logChange((short) 0, itemChange);
				decision = this.setEndReason(false, 6);
			}
			if (Logger.isLoggingEnabled()) {
				Logger.notice("Item: " + mapId[0] + " pruned");
			}
		} else {
			return Result.NOT_FOUND;
		}

		if (!decision.equals(Result.IGNORED)) {
			if (this.hasPending()) {
				this.hasChanges = true;
				this.needsCommit = true;
			}
		}
		return decision;
	}

	/**
	 * Repeats sendNextPackage until it reports nothing sent and returns the first error met. The
	 * starting NOT_FOUND_FOLDER never comes back, because sendNextPackage sets OK before anything
	 * else. A sent package clears the staged slot, so the loop runs at most one send plus one
	 * empty pass.
	 */
	private synchronized Result sendUntilDone(int conditions, int packageType)
	{
		Result [] result = new Result[1];
		result[0] = Result.NOT_FOUND_FOLDER;
		while (this.sendNextPackage(result, conditions, packageType)) {
			if (Result.isError(result[0])) {
				return result[0];
			}
			Thread.yield();
		}
		return result[0];
	}

	/**
	 * Calls sendUntilDone(2, 0). Bit 4 is clear, so the staged package of any type is sent now,
	 * full or not, even when empty.
	 */
	private synchronized Result flushPackages(int conditions)
	{
		return this.sendUntilDone(2, 0);
	}

	/**
	 * The conditions are bit flags. Bit 4 skips a staged package whose type equals packageType.
	 * Bits 1 and 2 together drop an empty staged package instead of sending it. Bit 2 sends now,
	 * while without it the package goes out only once full. The return value comes from prepare's
	 * out flag, cleared when the package is dropped or its send fails.
	 */
	private synchronized boolean sendNextPackage(Result [] result, int conditions, int packageType)
	{
		boolean [] somethingSent = new boolean[1];
		somethingSent[0] = false;
		result[0] = Result.OK;
		if (this.pendingPackage != null) {
			if ((conditions & 4) == 0
				|| ((conditions & 4) != 0 && this.pendingPackage.getType() != packageType))
			{
				if (Result.isSuccess(result[0] = this.pendingPackage.prepare(somethingSent))) {
					if ((conditions & 1) != 0
						&& (conditions & 2) != 0
						&& this.pendingPackage.getItems().size() == 0)
					{
						// no data
						this.pendingPackage = null;
						somethingSent[0] = false;
					} else if (
						(conditions & 2) != 0
							|| ((conditions & 2) == 0 && this.pendingPackage.isFull()))
					{
						SyncPackage pkg = this.pendingPackage;
						this.pendingPackage = null;
						if (Logger.isTraceEnabled()) {
							Logger.info(
								"===> Sending sync package(bytes="
									+ pkg.getSize()
									+ ") of type "
									+ pkg.getType()
									+ ", content id "
									+ ConnectionManager.describeService(this.transport.getContentId())
									+ " to "
									+ Integer.toHexString(this.transport.getRequestTarget().getUserId())
									+ "-"
									+ Integer.toHexString(this.transport.getRequestTarget().getEndpointId())
									+ "-"
									+ Integer.toHexString(this.transport.getRequestTarget().getPushCaps())
									+ " force="
									+ ((conditions & 2) != 0)
									+ " reachedThreshold="
									+ (pkg != null
										? pkg.isFull()
										: false)
									+ " itemListSize="
									+ (pkg != null && pkg.getItems() != null
										? pkg.getItems().size()
										: 0));
						}
						pkg.sendTo(this.transport);
						// Kind 3 packages are sent with their own token and no delivery listener.
						// They are never kept in sentPackages, so no acknowledgement can be
						// matched to them.
						if (pkg.getKind() == 3) {
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							pkg.writeTo(output);
							byte[] contents = output.toByteArray();
							result[0] = this.transport.getSendService().send(this.transport.getSenderId(), this.transport.getRequestTarget(), this.transport.getContentId(), pkg.getType(), contents, pkg.getToken(), false, (byte) 1);
						} else {
							// The hashCode Integer is both the sentPackages key and the delivery
							// token. Kind 4 packages are sent without a listener or token and are
							// not stored.
							Integer packageId = new Integer(pkg.hashCode());
							// keep the package so the response can be matched to it
							if (pkg.getKind() != 4) {
								this.sentPackages.put(packageId, pkg);
								this.dataStore.onDataDeliveryPending(packageId);
							}
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							pkg.writeTo(output);
							byte[] contents = output.toByteArray();
							boolean spooled = false;
							// A type-2 package is sent as spooled if it contains at least one
							// operation-1 change.
							if (pkg.getType() == 2) {
								ItemChange itemChange = null;
								for (int i = 0; i < pkg.getItems().size(); i++) {
									itemChange =
										new ItemChange((ConnectorSettings) pkg.getItems().get(i));
									if (itemChange.getOperation() == 1) {
										spooled = true;
										break;
									}
								}
							}
							if (pkg.getKind() == 2) {
								result[0] =
									this.transport.getSendService().sendWithListener(this.transport.getSenderId(), this.transport.getRequestTarget(), this.transport.getContentId(), pkg.getType(), contents, this.getTransportListener(), packageId, false, (byte) 1, spooled);
							} else {
								result[0] =
									this.transport.getSendService().sendWithOptions(this.transport.getSenderId(), this.transport.getRequestTarget(), this.transport.getContentId(), pkg.getType(), contents, pkg.getKind() == 4 ? null : this.getTransportListener(), pkg.getKind() == 4 ? null : packageId, false, false, (byte) 1, spooled);
							}
							// A failed send of a stored package goes straight through failure
							// handling, which removes it from sentPackages again.
							if (Result.isError(result[0])) {
								somethingSent[0] = false;
								if (pkg.getKind() != 4) {
									this.handlePackageFailure(packageId, result[0]);
								}
							}
						}
					}
				} else {
					Logger.error("Error preparing changes for sending");
					SyncPackage pkg = this.pendingPackage;
					this.pendingPackage = null;
					somethingSent[0] = false;
					// When prepare fails, the package is registered first so that
					// handlePackageFailure can find it and settle its logged changes and
					// listeners.
					if ((pkg.getKind() != 3)
						&& (pkg.getKind() != 4))
					{
						Integer packageId = new Integer(pkg.hashCode());
						this.sentPackages.put(packageId, pkg);
						this.dataStore.onDataDeliveryPending(packageId);
						this.handlePackageFailure(packageId, result[0]);
					}
				}
			}
		}
		return somethingSent[0];
	}

	private synchronized boolean sendPackage(Result [] result, int conditions)
	{
		return this.sendNextPackage(result, conditions, 0);
	}

	/**
	 * A nonzero reason replaces the stored one when none is stored, when it is lower and not 6, or
	 * when the stored one is 6, so 6 ranks last. Examples: stored 3 with new 1 gives 1, stored 1
	 * with new 6 stays 1, and stored 6 with new 3 gives 3. The transport's transaction is ended on
	 * every call, and OK is always returned.
	 */
	private synchronized Result setEndReason(boolean force, int endReason)
	{
		if (endReason != 0) {
			if ((this.pendingEndReason == 0)
				|| (endReason < this.pendingEndReason && endReason != 6)
				|| (this.pendingEndReason == 6))
			{
				this.pendingEndReason = endReason;
			}
		}
		this.transport.endTransaction(force);
		return Result.OK;
	}

	/**
	 * Sends any staged package of a type other than 2, then stages a type-2 package with flags 1
	 * if none is staged. With a pending commit and no open transaction the conditions are 2, so
	 * even an empty package goes out. Otherwise they are 3, so an empty package is dropped.
	 * Returns whether something was sent.
	 */
	public final synchronized boolean trySendUpdates(boolean wait)
	{
		Result [] result = new Result[1];
		result[0] = this.sendUntilDone(6, 2);
		if (Result.isError(result[0])) {
			return false;
		}

		if (this.pendingPackage == null) {
			this.pendingPackage = new SyncPackage(this, (short) 2, 2, this.itemMap.getStoreVersion());
			this.pendingPackage.setFlags((short) 1);
		}
		int flags = 2;
		if (this.needsCommit && !this.hasPending()) {
			flags |= 0;
		} else {
			flags |= 1;
		}
		return sendPackage(result, flags | 2);
	}

	/**
	 * A token makes the package kind 3, sent with that token, and no token makes it kind 4;
	 * neither kind is tracked for acknowledgement. Items are copied only when a new package is
	 * created. A staged package of type 5 is flushed as it is. Every path returns false.
	 */
	private synchronized boolean sendItemsPackage(Object token, ObjectSet [] items)
	{
		if (items[0] == null) {
			return false;
		}

		Result result = Result.OK;
		if (Result.isError(result = this.sendUntilDone(6, 5))) {
			return false;
		} else if (this.pendingPackage == null) {
			this.pendingPackage = new SyncPackage(this, (short) 5, token != null ? 3 : 4, this.itemMap.getStoreVersion());
			this.pendingPackage.setToken(token);
			int count = items[0].size();
			for (int i = 0; i < count; i++) {
				// add the items to be sent
				this.pendingPackage.addItem(new ItemChange((ConnectorSettings) items[0].get(i)));
			}
		}

		this.flushPackages(2);
		return false;
	}

	/**
	 * Settles a package whose delivery failed, after removing it from sentPackages. Type-11
	 * packages only run per-item map lookups and return early, so no listeners are told. For other
	 * packages, each change the store lets go is removed from the log and its pending changes are
	 * cleared. In batch mode a change the store wants kept stays logged with an updated state, and
	 * the transport is told of the failure.
	 */
	private synchronized void handlePackageFailure(Object packageId, Result result)
	{
		if (Result.isTransportError(result)) {
			Logger.info(
				"Delivering data ("
					+ packageId
					+ ") failed on a transport level with error code "
					+ Result.getTransportCode(result));
		} else {
			Logger.info("Delivering data (" + packageId + ") failed with error code " + result);
		}

		// remove the saved package
		SyncPackage savedPackage = (SyncPackage) this.sentPackages.remove(packageId);

		boolean doReset = false;
		if (savedPackage != null) {
			ObjectSet items = savedPackage.getItems();
			if (savedPackage.getType() == 11) {
				if (savedPackage.getKind() == 2) {
					for (int i = 0; items != null && i < items.size(); i++) {
						ItemChange changeItem = new ItemChange((ConnectorSettings) items.get(i));
						NativeId [] nativeIds = new NativeId[1];
						this.itemMap.getItemDb(changeItem.getItemId(), nativeIds);
					}
				}
				return;
			}
			for (int i = 0; i < items.size(); i++) {
				// Here items are cast directly to ItemChange, while other paths wrap ConnectorSettings
				// elements. This relies on what addItem stored in the package.
				ItemChange changeItem = (ItemChange) items.get(i);
				if (changeItem != null) {
					if (!this.processItemFailure(changeItem, result) && this.batchMode) {
						if (savedPackage.getType() == 2) {
							this.changeLog.updateChangeState((short) 0, changeItem, 1, 0);
							doReset = true;
						}
					} else {
						if (savedPackage.getType() == 2) {
							this.changeLog.removeChange((short) 0, changeItem, 0);
						}
						this.itemMap.clearPendingChanges(changeItem.getItemId());
					}
					Thread.yield();
				}
			}
		}

		// With no saved package, listeners receive nothing per item and the store is told of type
		// 0.
		short packageType = 0;
		if (savedPackage != null) {
			packageType = savedPackage.getType();
		}
		this.notifyListenersOf(savedPackage, result);
		this.dataStore.onMapItemEvent(packageType, packageId, result);

		if (doReset) {
			this.transport.reportFailure(result);
		}
	}

	/**
	 * Returns the store's onItemDelivered decision for the item. It returns true without asking
	 * the store when the item's key or parent folder cannot be resolved, and callers then treat
	 * the change as settled.
	 */
	private synchronized boolean processItemFailure(ItemChange item, Result result)
	{
		boolean toFailure = true;
		ItemKey [] key = new ItemKey[1];
		Result result2;
		if (Result.isError((result2 = this.itemMap.getItemKey(item.getItemId(), key)))) {
			return toFailure;
		} else {
			NativeId [] folderId = new NativeId[1];
			if (Result.isError((result2 = this.itemMap.getItemDb(item.getParentId(), folderId)))) {
				return toFailure;
			}
			toFailure =
				this.dataStore.onItemDelivered(folderId[0], key[0], item, result);
		}
		return toFailure;
	}

	public final SyncMap getItemMap()
	{
		return this.itemMap;
	}

	public final AbstractSyncMapStore getDataStore()
	{
		return this.dataStore;
	}

	public final DataGateway getTransport()
	{
		return this.transport;
	}

	public final TransactionLog getChangeLog()
	{
		return this.changeLog;
	}

	public final int getMode()
	{
		return this.syncMode;
	}

	/**
	 * A packet-level success is routed through handleAcknowledgement with no incoming package. A
	 * package already marked acknowledged is left in place, and otherwise its own items stand in
	 * as the responses.
	 */
	public final synchronized void onSendSucceeded(
		RequestTarget requestTarget, Object token)
	{
		if (Logger.isVerboseEnabled()) {
			Logger.debug(
				"Delivering data for "
					+ requestTarget
					+ ", token "
					+ token
					+ " succeeded at packet level, waiting for app level ack message before processes as successful");
		}
		this.handleAcknowledgement(token, (SyncPackage) null);
	}

	/**
	 * Matches a reply to the package stored under packageId and settles each item. Responses come
	 * from the incoming package, or from the stored items when there is none. Incoming responses
	 * must match a sent item on id, parent, revision and remote lcc, and unmatched ones are
	 * skipped. A CONFLICT with a newer server revision schedules a resend. The method always
	 * returns true.
	 */
	public final synchronized boolean handleAcknowledgement(
		Object packageId, SyncPackage incomingPackage)
	{
		boolean doReset = false;
		SyncPackage storedPackage = null;
		if (packageId != null) {
			storedPackage = (SyncPackage) this.sentPackages.get(packageId);
		}

		// Only the early return can hand back false. It leaves the acknowledged package stored for
		// a later application-level reply.
		if (storedPackage != null && storedPackage.isAcknowledged() && incomingPackage == null) {
			return doReset;
		}

		if (packageId != null) {
			storedPackage = (SyncPackage) this.sentPackages.remove(packageId);
		}

		if (storedPackage != null) {
			ObjectSet items = storedPackage.getItems();
			Result result = Result.OK;
			ItemChange changeItem = null;

			ObjectSet responseItems = null;
			if (incomingPackage != null) {
				responseItems = incomingPackage.getResponses();
			} else {
				responseItems = items;
			}
			int count = responseItems.size();
			for (int i = 0; i < count; i++) {
				boolean processed = false;
				Result processingResult = Result.OK;
				changeItem =
					new ItemChange((ConnectorSettings) responseItems.get(i));
				SyncItemSetting response = null;
				if (incomingPackage != null) {
					response =
						new SyncItemSetting(changeItem);
					processingResult = response.getSyncResult();
					// make sure the item we are matching up exists in our sent items
					boolean itemFound = false;
					int j = 0;
					int size = items.size();
					for (; j < size; j++) {
						ItemChange item = new ItemChange((ConnectorSettings) items.get(j));
						if (item.getItemId() == changeItem.getItemId()
							&& item.getParentId() == changeItem.getParentId()
							&& item.getRevision() == changeItem.getRevision()
							&& item.getRemoteLcc() == changeItem.getRemoteLcc())
						{
							itemFound = true;
							changeItem = item;
							break;
						}
					}

					if (!itemFound) {
						Logger.error(
							"Received result for item ("
								+ changeItem.getItemId()
								+ ") for a change we no longer have");
						continue;
					}
				}
				Result localItemResult = processingResult;
				// CONFLICT_RESOLVED, OBSOLETE and INVALID are all settled locally as OK. A
				// CONFLICT is settled as OK unless it triggers the resend below.
				if (processingResult.equals(Result.CONFLICT_RESOLVED)) {
					Logger.info(
						"Remote endpoint resolved conflict for item " + changeItem.getItemId());
					localItemResult = Result.OK;
				} else if (processingResult.equals(Result.CONFLICT)) {
					ItemChange serverItem = response.getSyncItem();
					PendingChange itemSync =
						this.itemMap.getSyncItem(changeItem.getItemId());
					// Worked example: with a local rcc of 4 and a server revision of 6, the map's
					// rcc is raised to 6, the item's logged changes are marked pending and a
					// resend is requested. processed then skips completion for this item.
					if (itemSync != null && itemSync.getRcc() < serverItem.getRevision()) {
						this.itemMap.modifyItem(
							itemSync.getSequence(),
							itemSync.getRevision(),
							itemSync.getKey(),
							itemSync.getTail().value,
							serverItem.getRevision());
						this.changeLog.markChangesPending((short) 0, itemSync.getRevision(), serverItem.getRevision());
						processed = true;
						doReset = true;
					}
					localItemResult = Result.OK;
				} else if (processingResult.equals(Result.OBSOLETE)) {
					Logger.info(
						"Remote endpoint received old update for item " + changeItem.getItemId());
					localItemResult = Result.OK;
				} else if (processingResult.equals(Result.INVALID)) {
					Logger.info(
						"Remote endpoint received an invalid update for item  "
							+ changeItem.getItemId()
							+ ".  We should really do something more such as force a full refresh.");
					localItemResult = Result.OK;
				}

				if (!processed) {
					if (this.processItemFailure(changeItem, localItemResult)) {
						if (storedPackage.getType() == 2) {
							this.changeLog.removeChange((short) 0, changeItem, 0);
						}
						// The DISSOCIATED case removes the entry with the flag set and a counter
						// one above the acknowledged remote lcc.
						this.itemMap.completeChanges(changeItem.getItemId(), changeItem.getRemoteLcc(), changeItem.getRevision());
						if (processingResult.equals(Result.DISSOCIATED)) {
							this.itemMap.removeItemFlagged(changeItem.getItemId(), (short) (changeItem.getRemoteLcc() + 1));
						}
					} else if (Result.isError(localItemResult)) {
						// A settlement the store refuses with an error result defers a type-2
						// package. In batch mode the change stays logged with an updated state;
						// otherwise it is dropped and the item is force-completed.
						if (storedPackage.getType() == 2) {
							if (batchMode) {
								this.changeLog.updateChangeState((short) 0, changeItem, 1, 0);
							} else {
								this.changeLog.removeChange((short) 0, changeItem, 0);
								this.itemMap.forceCompleteChanges(changeItem.getItemId(), changeItem.getRemoteLcc(), changeItem.getRevision());
							}
							result = Result.DEFERRED;
						}
					} else {
						Logger.info(
							"Remote endpoint processed item ("
								+ changeItem.getItemId()
								+ ") successfully but hasn't completed final processing of the item yet, deferring change removal until fully consumed");
					}
				}
				Thread.yield();
			}

			this.notifyListenersOf(storedPackage, result);
			this.dataStore.onMapItemEvent(storedPackage.getType(), packageId, result);

			// Outside batch mode the whole change log is cleared after each acknowledgement,
			// unless a resend was requested.
			if (!this.batchMode && !doReset) {
				this.changeLog.clear();
			}
		} else if (storedPackage == null && incomingPackage != null) {
			// just a notice that something was consumed
			ObjectSet responseItems = incomingPackage.getResponses();
			// Without a stored package, only responses whose remote lcc equals the entry's local
			// lcc are applied. For these, DISSOCIATED also drops the logged change and removes the
			// entry.
			int count = responseItems.size();
			for (int i = 0; i < count; i++) {
				SyncItemSetting response = new SyncItemSetting((ConnectorSettings) responseItems.get(i));
				PendingChange itemSync = this.itemMap.getSyncItem(response.getItemId());
				if (itemSync != null && itemSync.getLcc() == response.getRemoteLcc()) {
					this.processItemFailure(response, response.getSyncResult());
					if (response.getSyncResult().equals(Result.DISSOCIATED)) {
						this.changeLog.removeChange((short) 0, response, 0);
						this.itemMap.completeChanges(response.getItemId(), response.getRemoteLcc(), response.getRevision());
						this.itemMap.removeItemFlagged(response.getItemId(), (short) (response.getRevision() + 1));
					}
				}
				Thread.yield();
			}
		}
		// The resend ends the transport transaction with force and end reason 2.
		if (doReset) {
			Logger.info("Resending data to resolve received conflict notice");
			this.setEndReason(true, 2);
		}
		return true;
	}

	public final synchronized void onSendFailed(
		RequestTarget requestTarget, Object token, byte statusCode)
	{
		// The token is the Integer package id given at send time. The status byte is converted to
		// a Result.
		this.handlePackageFailure((Integer) token, Result.fromByte(statusCode));
	}

	public final synchronized void onSendTimeout(RequestTarget requestTarget, Object token)
	{
		this.handlePackageFailure((Integer) token, Result.DELIVERY_FAILED);
	}

	/**
	 * Listeners are iterated over a copied set, so adding or removing one during notification does
	 * not affect this pass.
	 */
	public final synchronized void notifyListeners(SyncPackage syncPackage)
	{
		ElementArray listenerEnumeration = this.listeners.copyElements();
		while (listenerEnumeration.hasNext()) {
			this.notifyListener((TransferListener) listenerEnumeration.next(), syncPackage, Result.OK);
		}
	}

	private synchronized void notifyListenersOf(SyncPackage syncPackage, Result result)
	{
		ElementArray listenerEnumeration = this.listeners.copyElements();
		while (listenerEnumeration.hasNext()) {
			this.notifyListener((TransferListener) listenerEnumeration.next(), syncPackage, result);
		}
	}

	/**
	 * Tells a listener how the delivery of each item of the package ended, for items whose key is
	 * a transfer session (mail items).
	 */
	private void notifyListener(TransferListener listener, SyncPackage syncPackage, Result result)
	{
		// Listeners also receive each item's index and the package size. A null package or one
		// without items notifies nothing.
		ObjectSet items = syncPackage == null ? null : syncPackage.getItems();
		for (int i = 0; items != null && i < items.size(); i++) {
			ItemKey [] key = new ItemKey[1];
			ItemChange item = new ItemChange((ConnectorSettings) items.get(i));
			if (Result.isSuccess(this.itemMap.getItemKey(item.getItemId(), key)) && key[0] instanceof TransferSession) {
				listener.onTransferEvent(result, this.transport.getSenderId(), (TransferSession) key[0], i, items.size());
			}
		}
	}

	private synchronized SendListener getTransportListener()
	{
		// A listener set on the transport takes precedence, and otherwise this handler receives
		// the delivery callbacks.
		if (this.transport.getListener() != null) {
			return this.transport.getListener();
		}
		return this;
	}

	/**
	 * Removes every live map entry whose sequence equals folderId. Entries with mask 1 are first
	 * recursed into, using their revision value as the id of the nested folder. Entries already
	 * hidden or pending are skipped. The result is always OK.
	 */
	private synchronized Result removeFolderItems(int folderId)
	{
		ElementArray itemEnumeration = this.itemMap.getSyncSettings();
		PendingChange item = null;
		while (itemEnumeration.hasNext()) {
			item = (PendingChange) itemEnumeration.next();
			if (item.isHiddenOrPending() == false && item.getSequence() == folderId) {
				if (item.getMask() == 1) {
					this.removeFolderItems(item.getRevision());
				}
				this.itemMap.removeItem(item.getRevision());
			}
		}
		return Result.OK;
	}

	/**
	 * Does not recurse: only direct, live, non-folder children are marked removed with the flag
	 * set, and nested folders keep their entries. The result is always OK.
	 */
	private synchronized Result markFolderItemsRemoved(int folderId)
	{
		ElementArray itemEnumeration = this.itemMap.getSyncSettings();
		PendingChange item = null;
		while (itemEnumeration.hasNext()) {
			item = (PendingChange) itemEnumeration.next();
			if (item.isHiddenOrPending() == false && item.getSequence() == folderId) {
				if (item.getMask() != 1) {
					this.itemMap.removeItemMark(item.getRevision(), true);
				}
			}
		}
		return Result.OK;
	}

	public final synchronized void flushChangeLog()
	{
		this.changeLog.clear();
	}

	/**
	 * Purges each requested folder in the store and, on success, removes its live non-folder
	 * entries from the map. Every folder gets a kind-1 response carrying its result, so failures
	 * are reported per folder rather than returned. The response is sent with the request's token
	 * and is not tracked, and a request with no items still gets an empty response.
	 */
	public final synchronized Result handlePurgeRequest(
		Object token, SyncPackage incomingPackage)
	{
		int count = 0;
		if (incomingPackage.getItems() != null) {
			count = incomingPackage.getItems().size();
		}
		Logger.info("Received purge request containing " + count + " items");

		// prepare the purge response package
		SyncPackage purgeResponse = new SyncPackage(this, (short) 11, 3, this.itemMap.getStoreVersion());
		purgeResponse.setToken(token);
		ItemChange item = null;
		Result result = Result.OK;
		int folderId = -1;

		// process all the requested items and add the corresponding responses
		for (int i = 0; i < count; i++) {
			item = new ItemChange((ConnectorSettings) incomingPackage.getItems().get(i));
			folderId = item.getItemId();
			Logger.info("Processing purge request for folder " + folderId);
			NativeId [] nativeIds = new NativeId[1];
			if (Result.isError(result = this.itemMap.getItemDb(folderId, nativeIds))) {
				Logger.warn(
					"Failed to purge folder "
						+ folderId
						+ ", retrieving native id failed: "
						+ result);
				SyncItemSetting response = new SyncItemSetting(result);
				response.setItemId(folderId);
				response.setKind((short) 1);
				purgeResponse.addItem(response);
			} else if (Result.isError(result = this.dataStore.purgeFolder(nativeIds[0]))) {
				Logger.warn(
					"Failed to purge folder "
						+ folderId
						+ ", data store returned an error: "
						+ result);
				SyncItemSetting response = new SyncItemSetting(result);
				response.setItemId(folderId);
				response.setKind((short) 1);
				purgeResponse.addItem(response);
			} else {
				Logger.info("Folder " + folderId + " was successfully purged, removing items from sync map");
				ElementArray itemEnumeration = this.itemMap.getSyncSettings();
				PendingChange itemSync = null;
				while (itemEnumeration.hasNext()) {
					itemSync = (PendingChange) itemEnumeration.next();
					if (itemSync.isHiddenOrPending() == false
						&& itemSync.getSequence() == folderId)
					{
						if (itemSync.getMask() != 1) {
							this.itemMap.removeItem(itemSync.getRevision());
						}
					}
				}
				SyncItemSetting response = new SyncItemSetting(result);
				response.setItemId(folderId);
				response.setKind((short) 1);
				purgeResponse.addItem(response);
			}
		}

		// finally send the purge response
		result = this.transport.getSendService().sendPackage(this.transport.getSenderId(), this.transport.getRequestTarget(), this.transport.getContentId(), purgeResponse.getType(), purgeResponse, purgeResponse.getToken(), false, (byte) 1, false);
		// Only the send result is returned to the caller.
		return result;
	}

	/**
	 * Drops the tracked request and clears the map entries of each answered folder whose native id
	 * resolves. A response's own result is only logged, so entries are cleared even when the
	 * remote purge reported an error.
	 */
	public final synchronized void handlePurgeResponse(
		Object token, SyncPackage incomingPackage)
	{
		this.sentPackages.remove(token);
		int count = 0;
		if (incomingPackage.getItems() != null) {
			count = incomingPackage.getItems().size();
		}
		Logger.info("Received purge response containing " + count + " items");

		// process all the provided responses to the purge request
		for (int i = 0; i < count; i++) {
			SyncItemSetting response = new SyncItemSetting((ConnectorSettings) incomingPackage.getItems().get(i));
			int folderId = response.getItemId();
			Result result = response.getSyncResult();
			Logger.info(
				"Received response to purge request for folder "
					+ folderId
					+ ", result: "
					+ result);
			NativeId [] nativeIds = new NativeId[1];
			if (Result.isError(result = this.itemMap.getItemDb(folderId, nativeIds))) {
				Logger.warn(
					"Failed to process response for purge folder request for folder "
						+ folderId
						+ ", retrieving native id failed: "
						+ result);
			} else {
				ElementArray itemEnumeration = this.itemMap.getSyncSettings();
				PendingChange itemSync = null;
				while (itemEnumeration.hasNext()) {
					itemSync = (PendingChange) itemEnumeration.next();
					if (itemSync.isHiddenOrPending() == false
						&& itemSync.getSequence() == folderId)
					{
						if (itemSync.getMask() != 1) {
							this.itemMap.removeItem(itemSync.getRevision());
						}
					}
				}
			}
		}
	}

}
