package unnamed;

/**
 * The <code>TransactionLog</code> object stores all changes that need to be synchronized.
 * Each log entry holds a <code>ItemChange</code> describing the actual change
 * and an <code>int</code> indicating the synchronization state of the change.
 * <P>
 * An associated <code>ConnectorSettings</code> object is used as a storage container for all change logs.
 * The sync states are 0 (none), 1 (pending), 2 (send pending) and 3 (error).
 */
public class TransactionLog {

	/**
	 * The logger for creating log messages.
	 */
	private final static Logger log = Logger.getInstance();

	/**
	 * The persistent store for all pending changes.
	 */
	private PackageMap store = null;

	/**
	 * The change merger to use during conflict resolution.
	 */
	private ChangeMerger merger = null;

	/**
	 * All transaction logs.
	 */
	private ConnectorSettings txLogs = null;

	/**
	 * Creates a new <code>TransactionLog</code> using the specified <code>ChangeMerger</code>
	 * to perform conflict resolution with queued change items.
	 *
	 * @param newStore the store to use for storing changes
	 * @param changeMerger The change merger to be used to resolve conflicts.
	 */
	public TransactionLog( PackageMap newStore, ChangeMerger changeMerger ) {

		// A null store is replaced by a new empty map, and any log already in the store is reused.
		this.merger = changeMerger;

		if ( newStore != null ) {
			store = newStore;
		} else {
			store = new PackageMap();
		}

		txLogs = ( ConnectorSettings ) store.get( "tx_logs" );
		if ( txLogs == null )
		{
			txLogs = new ConnectorSettings();
			store.put( "tx_logs", txLogs );
		}
	}

	/**
	 * Logs any change to the default transaction log.
	 * This log method will perform conflict resolution if needed.
	 *
	 * @param account the account (the default log is always used)
	 * @param change The sync item that describes the change.
	 */
	public final Result logChange( short account, ItemChange change )
	{
		// A one-slot array, so the merger can replace or null the item to be logged.
		ItemChange[] result = new ItemChange[1];
		result[0] = change;

		ObjectSet log = getLog( (short)0 );
		int change_index[] = new int[1];

		change_index[0] = -1;

		// set when a merged entry was removed and the result takes its place
		boolean replaced = false;
		int size = log.size();

		int conflict_count = 0;

		// count the pending changes of the same item and remember the first one
		for ( int i = 0; i < size && conflict_count <= 1; i++ ) {
			ConnectorSettings current = ( ConnectorSettings ) log.get( i );
			// key 1057795 holds the sync state, key 1057794 the sync item
			int state = current.getInt( 1057795, 0 );

			if ( state == 1 ) {
				ItemChange queued_change = ( ItemChange ) current.get( 1057794 );

				if ( change.getItemId() == queued_change.getItemId() ) {
					conflict_count++;
					if ( change_index[0] == -1 ) {
						change_index[0] = i;
					}
				}
			}
		}

		// With no single pending entry to merge into, the change is merged into the first failed
		// entry for the same item; that entry is always removed and its slot reused.
		if ( conflict_count > 1 || change_index[0] == -1 ) {
			// otherwise merge with a failed change of the same item
			for ( int i = 0; i < size; i++ ) {
				ConnectorSettings current = ( ConnectorSettings ) log.elementAt( i );
				int state = current.getInt( 1057795, 0 );

				if ( state == 3 ) {
					ItemChange failed_change = ( ItemChange ) current.get( 1057794 );

					if ( change.getItemId() == failed_change.getItemId() ) {
						merger.merge( failed_change, change, result, true );
						change_index[0] = i;
						log.removeElementAt( change_index[0] );
						replaced = true;
						break;
					}
				}
			}
		} else {
			ConnectorSettings current = ( ConnectorSettings ) log.elementAt( change_index[0] );
			ItemChange queued_change = ( ItemChange ) current.get( 1057794 );

			// A pending entry is replaced only when the merge reports success; otherwise the
			// result is appended.
			if ( merger.merge( queued_change, change, result, false ) ) {
				log.removeElementAt( change_index[0] );
				replaced = true;
			}
		}

		// A null merge result means nothing is logged, though a removed entry stays removed.
		if ( result[0] != null ) {
			ConnectorSettings log_entry = new ConnectorSettings();
			log_entry.put( 1057795, new Integer( 1 ) );

			log_entry.put( 1057794, result[0] );

			if (replaced) {
				// Reinserting at the removed index keeps the merged change in its original place
				// in the send order.
				log.insertElementAt(log_entry, change_index[0]);
			} else {
				log.add( log_entry );	
			}

		} else {
			Logger.trace( "Trying to log a null change to the transaction log, this would cause later spinning and invalid operation so ignoring" );
		}

		// getLog may have returned a new list, so it is stored back before saving.
		txLogs.put( 0, log );

		return save();
	}

	/**
	 * Removes a change from the log.
	 * 
	 * @param account the account (the default log is always used)
	 * @param change the change to remove
	 * @param startIndex the index to start searching from
	 * @return {@link Result#OK Result.OK} when the removal was successful, otherwise {@link Result#NOT_FOUND Result.NOT_FOUND} 
	 */
	public final Result removeChange( short account, ItemChange change, int startIndex )
	{
		int[] index = new int[1];
		index[0] = -1;

		ObjectSet log = getLog( (short)0 );

		// Matches id, payload and extra, so entries with the same id but different content are
		// left alone.
		if ( findMatchingChange( log, change, index, startIndex ) ) {
			log.removeElementAt(index[0]);
		} else {
			return Result.NOT_FOUND;
		}

		return save();
	}

	/**
	 * This method will update the state on a change in the log.
	 * 
	 * @param account the account (the default log is always used)
	 * @param change the change
	 * @param newState the new state to set
	 * @param startIndex the index to start searching from
	 * @return {@link Result#OK Result.OK} when the state was updated, otherwise {@link Result#NOT_FOUND Result.NOT_FOUND} 
	 * 
	 */
	public final Result updateChangeState( short account, ItemChange change, int newState, int startIndex )
	{
		int[] index = new int[1];
		index[0] = -1;

		ObjectSet log = getLog( (short)0 );

		if ( findMatchingChange( log, change, index, startIndex ) ) {
			ConnectorSettings item = (ConnectorSettings)log.get(index[0]);
			item.put( 1057795, new Integer(newState) );
		} else {
			return Result.NOT_FOUND;
		}

		return save();
	}

	/**
	 * Gets the next pending sync item, starting at the given index.
	 * The index is advanced to the item found.
	 * 
	 * @param account the account (the default log is always used)
	 * @param syncState the state of the change
	 * @param currentItemIndex the index of the item to start searching from
	 * @return the next pending change, or null when there are no pending changes
	 */
	public final ItemChange nextChange( short account, int syncState, int[] currentItemIndex ) {
		ConnectorSettings current;
		ObjectSet log = getLog( (short)0 );

		if ( currentItemIndex[0] < log.size() ) {
			int size = log.size();
			// The caller's index ends on the found entry, or at the size when none is found. The
			// syncState argument is not used; only state 1 is returned.
			for ( ; currentItemIndex[0] < size; currentItemIndex[0]++ ) {
				current = (ConnectorSettings)log.get(currentItemIndex[0]);
				if ( 1 == current.getInt( 1057795, 0 ) ) {
					return (ItemChange)current.get(1057794);
				}		
			}
		}

		return null;
	}

	/**
	 * Gets whether there are changes in the log matching the given parameters.
	 * 
	 * @param account the account (the default log is always used)
	 * @param syncState the change's sync state
	 * @return true when there are matching changes, otherwise false
	 */
	public final boolean hasChangeWithState( short account, int syncState ) {
		ObjectSet log = getLog( (short)0 );
		for (int index = 0, size = log.size(); index < size; index++) {
			// as long as there's still a single item matching this state,
			// we'll return true
			if ( syncState == ((ConnectorSettings)log.get(index)).getInt( 1057795, 0 ) ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets the number of changes in a given state.
	 * 
	 * @param account the account (the default log is always used)
	 * @param syncState the change's sync state
	 * @return the number of matching changes
	 */
	public final int countChangesWithState( short account, int syncState ) {
		int changeCount = 0;
		ObjectSet log = getLog( (short)0 );
		for (int index = 0, size = log.size(); index < size; index++) {
			if ( syncState == ((ConnectorSettings)log.get(index)).getInt( 1057795, 0 ) ) {
				changeCount++;
			}
		}
		return changeCount;
	}
        
    /**
     * Clears the entire transaction log.
     */
    public Result clear() {
		this.txLogs.clear();
		return save();
    }

	/**
	 * Updates all changes in the send-pending state to the pending state.
	 * This makes pending sync changes sendable.
	 *
	 * @return true if the change set was modified, false otherwise
	 */
	public final boolean resetSendPending( short account )
	{
		// Only changes entries in memory; the caller must call save to store them.
		boolean modified = false;
		ObjectSet log = getLog( (short)0 );
		for (int index = 0, size = log.size(); index < size; index++) {
			ConnectorSettings log_entry = (ConnectorSettings)log.get( index );
			if ( 2 == log_entry.getInt( 1057795, 0 ) ) {
				log_entry.put( 1057795, new Integer( 1 ) );
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Sets all changes with the given id back to the pending state
	 * and sets their send state.
	 * 
	 * @param account the account (the default log is always used)
	 * @param itemId the id of the changes
	 * @param rcc the remote change count to set on the changes
	 */
	public final void markChangesPending( short account, int itemId, short rcc )
	{
		ObjectSet log = getLog( (short)0 );
		for (int index = 0, size = log.size(); index < size; index++) {
			ConnectorSettings logEntry = (ConnectorSettings)log.get( index );
			ItemChange changeItem = (ItemChange)logEntry.get( 1057794 );
			// Every entry whose item id equals the given number goes back to pending.
			if ( itemId == changeItem.getItemId() ) {
				logEntry.put( 1057795, new Integer( 1 ) );
				changeItem.setRevision( rcc );
			}
		}
	}

	//
	// Private helper methods
	//

	/**
	 * Finds a matching change in the given log based upon the given comparison ItemChange.
	 * 
	 * @param changeLog the change log to search
	 * @param searchCriterium the ItemChange to match
	 * @param index [out] the index found
	 * @param startFrom the index to start from
	 * @return true when a matching change has been found, otherwise false
	 */
	private static boolean findMatchingChange( ObjectSet changeLog, ItemChange searchCriterium, int[] index, int startFrom )
	{
		index[0] = -1;

		if ( startFrom < changeLog.size() )
		{
			for ( int i = startFrom, size = changeLog.size(); i < size; i++ )
			{
				ConnectorSettings current = (ConnectorSettings)changeLog.get(i);
				ItemChange item = (ItemChange)current.get(1057794);
				// Payload and extra are compared by reference, not by content.
				if ( searchCriterium.getItemId() == item.getItemId() &&
					 searchCriterium.getData() == item.getData() &&
					 searchCriterium.getRemoteLcc() == item.getRemoteLcc() ) {
					index[0] = i;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Gets the change log stored under the given key.
	 * 
	 * @param account the key of the log
	 * @return the change log (never null)
	 */
	private ObjectSet getLog( short account ) {
		// A missing log gives a new empty list that is not stored until logChange puts it back.
		ObjectSet log = (ObjectSet)txLogs.get(account);
		if (log == null) {
			log = new ObjectSet();
		}
		return log;
	}

	/**
	 * Saves the entire log to persistent storage.
	 * @return {@link Result#OK Result}.OK always
	 */
	public Result save()
	{
		// Save all the logs to persistent storage
		store.put( "tx_logs", txLogs );
		// Always reports success; storage failures are not detected here.
		return Result.OK;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		ObjectSet log = getLog( (short)0 );

		buffer.append( "<txlog m_txStore.size=" );
		buffer.append( store.table.size() );
		buffer.append( " m_txLogs.size=" );
		buffer.append( txLogs.size() );
		buffer.append( " getLog(0).size=" );
		buffer.append( (log != null) ? log.size() : 0 );
		buffer.append( " getChangeCount(0, SYNC_STATE_NONE)=" );
		buffer.append( countChangesWithState( (short)0, 0 ) );
		buffer.append( " getChangeCount(0, SYNC_STATE_PENDING)=" );
		buffer.append( countChangesWithState( (short)0, 1 ) );
		buffer.append( " getChangeCount(0, SYNC_STATE_SEND_PENDING)=" );
		buffer.append( countChangesWithState( (short)0, 2 ) );
		buffer.append( " getChangeCount(0, SYNC_STATE_ERROR)=" );
		buffer.append( countChangesWithState( (short)0, 3 ) );
		buffer.append( "/>" );

		return buffer.toString();
	}
}
