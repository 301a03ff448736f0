/*
 * Base class for a sync map store that serves one content type of one account. It keeps each
 * PendingChange in two in-memory indexes, one by item key and one by revision (sync id), and also
 * writes it as a record in a RecordStore chosen by account and content type. Add, update and
 * delete change both indexes and the record, then notify the listener with type 0, 2 or 1.
 * rebuildSyncCache refills the indexes from the stored records without writing them back. clearAll
 * wipes the indexes and the store, then hands over to the subclass's finishClear.
 */
package unnamed;

import java.util.Vector;

public abstract class AbstractSyncMapStore {
	/**
	 * Item-level operations each concrete store must supply; the non-abstract hooks below return
	 * fixed results unless overridden.
	 */
	public abstract boolean onItemDelivered( NativeId request, ItemKey key,
			ItemChange updatedData, Result result );

	public abstract Result deleteItem( NativeId request, ItemKey key );

	public abstract Result updateItem( NativeId context,
			ItemKey key, SyncEntry message,
			ItemKey[] attachmentsToRemove, ItemValue[] newAttachments );

	public abstract void onMapItemEvent( short id, Object context, Result resultStatus );

	public abstract Result refresh();

	public abstract Result getItem( NativeId context, ItemKey key,
			SyncEntry[] entries );

	public abstract Result addItem( NativeId request,
			SyncEntry existing, ItemKey[] changes,
			ItemValue[] newAttachments );

	/**
	 * Owning data store; it supplies the account, the account id and the next sync id.
	 */
	protected final SyncDataStore context;

	protected final int accountId;

	protected boolean loaded;

	protected final int contentType;

	/**
	 * Index by ItemKey; its monitor also serves as the lock for delete, clear and the locked part
	 * of update.
	 */
	public final PackageMap mapItems = new PackageMap( 29 );

	/**
	 * Index by revision (sync id) over the same items as mapItems; the methods below put into or
	 * remove from both maps together.
	 */
	private final ConnectorSettings syncIdItems = new ConnectorSettings( 29 );

	/**
	 * Optional; when null, notifyListener only logs.
	 */
	public SyncMapListener listener;

	AbstractSyncMapStore( SyncDataStore store, int context ) {
		this.context = store;
		this.contentType = context;
		this.accountId = store.getAccountId();
	}

	public final Account getContext() {
		return this.context.getAccount();
	}

	void markLoaded() {
		this.loaded = true;
	}

	public Result getDefaultStatus() {
		return Result.NOT_SUPPORTED;
	}

	public void onDataDeliveryPending( Object context ) {
		Logger.notice( "[Z7SyncDataStore.dataDeliveryPending] token = "
				+ context );
	}

	public Result deleteFolder( NativeId request ) {
		return Result.NOT_APPLICABLE;
	}

	public Result getStatus() {
		return Result.NOT_SUPPORTED;
	}

	public Result purgeFolder( NativeId folder ) {
		return Result.NOT_SUPPORTED;
	}

	public Result prepare() {
		return Result.OK;
	}

	public Result begin() {
		return Result.OK;
	}

	public Result processItem( NativeId request, ItemKey key ) {
		return Result.OK;
	}

	public Result processItemWithEntries( NativeId request, ItemKey key, SyncEntry[] entries, SyncEntry content ) {
		return processItem( request, key );
	}

	/**
	 * The caller must pass an array of at least one slot; the folder id is wrapped as a FolderKey
	 * in item[0].
	 */
	public Result createItem( int folderId, NativeId[] item ) {
		item[0] = new FolderKey( folderId );
		return Result.OK;
	}

	/**
	 * A null request gives NOT_FOUND and a request that is not ready gives NOT_APPLICABLE;
	 * otherwise it must be a FolderKey, and its id goes into folderId[0].
	 */
	public Result getItemState( NativeId request, int[] folderId ) {
		if ( request == null )
			return Result.NOT_FOUND;
		if ( !request.isReady() ) {
			return Result.NOT_APPLICABLE;
		}
		folderId[0] = ((FolderKey)request).id;
		return Result.OK;
	}

	public Result mergeEntries( SyncEntry primary, SyncEntry secondary ) {
		Logger.debug( "TODO [Z7SyncDataStore.mergeEntries] primary = "
				+ primary + " secondary " + secondary );
		return Result.OK;
	}

	final public int getMapItemCount() {
		return this.mapItems.table.size();
	}

	public Result load() {
		return Result.OK;
	}

	public Result updateItem( NativeId request, ItemKey key ) {
		return Result.OK;
	}

	public Result end() {
		return Result.NOT_SUPPORTED;
	}

	/**
	 * Forwards unchanged to the abstract five-argument updateItem.
	 */
	public Result updateItemWithChanges( NativeId request, ItemKey key,
	                SyncEntry entry,
			ItemKey[] removedAttachments, ItemValue[] addedAttachments ) {
		return updateItem( request, key, entry, removedAttachments,
				addedAttachments );
	}

	public Result updateFolder() {
		Logger.notice( "DEFAULT [Z7SyncDataStore.updateFolder]" );
		return Result.OK;
	}

	abstract Result finishClear();

	public void batchDelete( Vector v ) {
		Logger
				.debug( "Batch delete not supported by store : "
						+ contentType );
	}

	// record store id for this account and content type
	private int getSyncCacheKey() {
		// Packs both values into one store id, for example account 3 and content type 2 give 3 +
		// (2 << 4) = 35; each pair gets its own id only while accountId stays within 0..15.
		return accountId + (contentType << 4);
	}

	public synchronized void rebuildSyncCache() {
		RecordStore store = RecordStore
				.getStore( 4, getSyncCacheKey() );

		Logger.warn( "[SYNC] Rebuilding sync cache... for store " + store );

		// Each record is decoded on its own; a record that fails to read or decode is logged and
		// skipped, so the rest still load.
		int[] keys = store.getRecordIds();
		PendingChange syncMapItem = null;

		for ( int i = 0; i < keys.length; i++ ) {
			try {
				byte[] data = store.readRecord( keys[i] );
				Logger
						.notice( "got sync record length:"
								+ ( data == null ? "null" : data.length + ""));
				syncMapItem = (PendingChange)StreamCodec
						.deserialize( data );
				indexMapItem( syncMapItem );
			} catch ( Exception e ) {
				Logger.trace( "SDDataSTore.rebuildSyncCache " + contentType
						+ " " + context.getAccount().accountName, e );
			}
		}
		Logger.notice( mapItems.table.size() + " items in sync cache" );
	}

	/**
	 * The record id comes from getNativeKey; -1 means nothing is written, and write errors are
	 * only logged.
	 */
	final synchronized void saveSyncMapItem( PendingChange mapItem ) {
		try {
			int store = getNativeKey( mapItem );
			if ( store != -1 )
				RecordStore
						.write( 4,
								getSyncCacheKey(), store, mapItem );
		} catch ( Exception e ) {
			Logger.notice( "saveSyncMapItem", e );
		}
	}

	final PendingChange findMapItem( ItemKey key ) {
		return (PendingChange)mapItems.get( key );
	}

	public final int nextSyncId() {
		return this.context.nextSyncId();
	}

	/**
	 * this method assumes that the map item is NOT already in the map.
	 */
	public final Result addMapItem( PendingChange syncMapItem ) {
		Logger.info( "[Z7SyncMapDataStore(Content" + contentType
				+ ").addMapItem] " + describeMapItem( syncMapItem ) + " "
				+ syncMapItem.getClass().getName());

		// put replaces any entry with the same revision or key.
		syncIdItems.put(syncMapItem.getRevision(), syncMapItem);
		mapItems.put(syncMapItem.getKey(), syncMapItem);
		saveSyncMapItem( syncMapItem );
		// Type 0 marks an added item.
		notifyListener( syncMapItem, 0 );
		return Result.OK;
	}

	private void indexMapItem( PendingChange syncMapItem ) {
		syncIdItems.put( syncMapItem.getRevision(), syncMapItem );
		mapItems.put( syncMapItem.getKey(), syncMapItem );
	}

	/**
	 * Looks the item up by sync id, then removes it from the key index and its record, all while
	 * holding the mapItems lock; an unknown id gives NOT_FOUND and no notification.
	 */
	public final Result deleteMapItem( int syncId ) {
		Logger.notice( "[Z7SyncMapDataStore(SDDataStore).deleteMapItem] "
				+ syncId );
		PendingChange syncMapItem = null;

		synchronized ( mapItems ) {
			syncMapItem = (PendingChange)syncIdItems.remove( syncId );
			if ( syncMapItem != null ) {
				mapItems.remove( syncMapItem.getKey() );

				int store = getNativeKey( syncMapItem );
				if ( store != -1 ) {
					RecordStore.deleteRecord(
							4, getSyncCacheKey(),
							store );
				}
				Logger.notice( "deleted mapItem =  "
						+ describeMapItem( syncMapItem ) );
				// Type 1 marks a deleted item.
				notifyListener( syncMapItem, 1 );
				return Result.OK;
			}
		}
		return Result.NOT_FOUND;
	}

	/**
	 * The out-array needs at least one slot; it is set to null when no item matches.
	 */
	public final Result getMapItemBySyncId( int syncId, PendingChange[] mapItem ) {
		mapItem[0] = (PendingChange)syncIdItems.get( syncId );
		Logger.notice( "[Z7SyncMapDataStore(Content"
				+ contentType + ").getMapItem(itemSyncId...)] syncId = " + syncId + " map item " + describeMapItem( mapItem[0] ) );
		if ( mapItem[0] != null ) {
			return Result.OK;
		}
		return Result.NOT_FOUND;
	}

	public final Result getMapItemByIdentifier( ItemKey key, PendingChange[] mapItem ) {
		mapItem[0] = (PendingChange)mapItems.get( key );
		Logger.notice( "[Z7SyncMapDataStore(Content" + contentType
				+ ").getMapItem(Z7SyncItemIdentifier...)] mail identidier= ["
				+ key + "] map item " + describeMapItem( mapItem[0] ) );
		if ( mapItem[0] != null ) {
			return Result.OK;
		}
		return Result.NOT_FOUND;
	}

	public final Result incrementItemCount() {
		Account context = this.context.getAccount();
		// The counter is stored in the account settings under the content type as key, starting
		// from 0 when absent; a stored 4 becomes 5, and the account is saved on each call.
		context.accountSettings.put( this.contentType, new Integer( context.accountSettings.getInt( this.contentType, 0 ) + 1) );
		AccountManager.getInstance().saveAccount( context );
		return Result.OK;
	}

	public final Result setItemCount( int count ) {
		Account context = this.context.getAccount();
		context.setSetting( this.contentType, count );
		AccountManager.getInstance().saveAccount( context );
		return Result.OK;
	}

	public final int getItemCount() {
		Account context = this.context.getAccount();
		return context.accountSettings.getInt( this.contentType, 0 );
	}

	/**
	 * Drops both indexes and the whole record store under the lock; the listener is not told.
	 */
	public final Result clearMapItems() {
		synchronized ( this.mapItems ) {
			this.mapItems.table.clear();
			syncIdItems.clear();
			RecordStore.deleteStore(
					4, getSyncCacheKey() );
		}
		return Result.OK;
	}

	final Result clearAll() {
		// The && means finishClear runs only if clearMapItems succeeds, and FAILURE is returned if
		// either step fails.
		if ( Result
				.isSuccess( clearMapItems() )
				&& Result.isSuccess( finishClear() ) ) {
			return Result.OK;
		}
		return Result.FAILURE;
	}

	/**
	 * this method assumes that the 'itemID' parameter of the 'syncMapItem' didn't
	 * change, else it needs to be implemented.
	 */
	public final Result updateMapItem(
			PendingChange mapItem ) {
		// A hidden item is removed by its revision instead of being updated.
		if ( !mapItem.isHidden() ) {
			Logger
					.notice( "[Z7SyncMapDataStore.updateMapItem] mapItem = "
							+ describeMapItem( mapItem ) );
			syncIdItems.put( mapItem
					.getRevision(), mapItem );
			mapItems.put( mapItem
					.getKey(), mapItem );

			synchronized ( mapItems ) {
				indexMapItem( mapItem );

				// The record is overwritten at the same native key; a failed write is traced and
				// the in-memory update is kept.
				int store = getNativeKey( mapItem );
				if ( store != -1 ) {
					try {
						RecordStore.write(
								4,
								getSyncCacheKey(), store, mapItem );
					} catch ( Exception e ) {
						Logger.trace(
										"FAILED to updateMapItem in the store.",
										e );
					}
				}
			}
			// Type 2 marks an updated item; it is sent after the lock is released.
			notifyListener( mapItem, 2 );
		} else {
			deleteMapItem( mapItem.getRevision() );
		}
		return Result.OK;
	}

	final int getStoredCount() {
		// Counts stored records, which may differ from getMapItemCount when some items had no
		// record id.
		return RecordStore.getRecordCount(
				4, getSyncCacheKey() );
	}

	/**
	 * A RecordKey gives its recordId; any other key gives its native id.
	 */
	private static int getNativeKey( PendingChange mapItem ) {
		ItemKey key = mapItem
				.getKey();
		if ( key instanceof RecordKey ) {
			return ( (RecordKey) key ).recordId;
		}
		return key.getNativeId();
	}

	final void notifyListener( PendingChange mapItem, int type ) {
		if ( mapItem == null ) {
			Logger.notice( "Notifying with null syncMapItem!" );
		} else {
			Logger.notice( "Notifying listener: "
					+ mapItem.getClass().getName() + "" );
		}
		if ( this.listener != null ) {
			listener.onSyncEvent( context
					.getAccountId(), mapItem, type );
		}
	}

	/**
	 * Returns null for a null item, so the log lines above can print a missing item.
	 */
	public static String describeMapItem( PendingChange mapItem ) {
		if ( mapItem != null ) {
			StringBuffer buf = new StringBuffer();
			buf.append( " [folder] = " );
			buf.append( mapItem.getSequence() );
			buf.append( " [sync id] = " );
			buf.append( mapItem.getRevision() );
			buf.append( " [native id] = " );
			buf.append( mapItem.getKey().getNativeId() );
			return buf.toString();
		}
		return null;
	}
}
