package unnamed;

/**
 * The <code>SyncItemSetting</code> class is a <code>SyncItem</code>
 * of the setting sync type that also carries a sync result code
 * and an optional nested sync item.
 */
public final class SyncItemSetting extends ItemChange {
	/**
	 * The logger for creating log messages.
	 */
	private static final Logger log = Logger.getInstance();

	/**
	 * Constructs a <code>SyncItemSetting</code> with the given result.
	 *
	 * @param result the synchronization result code
	 */
	public SyncItemSetting(Result result) {
		// Type 8 is the setting sync type; the result is stored as an Integer, which isValid
		// checks for.
		setType(8);
		put(1051678, new Integer( result.getCode()) );
	}    
        
	/**
	 * Creates a new <code>SyncItemSetting</code> with the given
	 * result and nested sync item.
	 *
	 * @param result the synchronization result code
	 * @param syncItem the nested sync item
	 */
	public SyncItemSetting(Result result, ItemChange syncItem) {
		setType(8);
        put(1051678, new Integer(result.getCode()));
		// The nested item is stored as is and wrapped again on each getSyncItem call.
		put(1051679, syncItem);
	}
	
	/**
	 * Constructs an <code>SyncItemSetting</code>
	 * from the given raw sync data.
	 *
	 * @param record the sync item data
	 */
	public SyncItemSetting(ConnectorSettings record) {
		super(record);
	}

	/**
	 * Copies the contents of the specified SyncItem to
	 * this object.
	 *
	 * @param record An existing SyncItem
	 */
	public final void copyFrom(ItemChange record) {
		setItemId( record.getItemId() );
		setOperation( record.getOperation() );

		// The optional field is copied only when present, so an existing value here survives
		// otherwise.
		if ( record.hasFlags() ) {
			setFlags( record.getFlags() );
		}
		setData( record.getData() );
		setLcc( record.getRemoteLcc() );
	}	

	/**
	 * Gets the sync result code of the synchronized item.
	 * @return The result code.
	 */
	public final Result getSyncResult() {
		// A missing result code reads as SUCCESS.
		return new Result( getInt( 1051678, Result.OK.getCode() ));
	}
	
	/**
	 * Gets the nested sync item.
	 * @return The sync item.
	 */
	public final ItemChange getSyncItem() {
		// Each call builds a new wrapper, so changes to the returned object are not written back
		// here.
		return new ItemChange( (ConnectorSettings)get( 1051679 ) );
	}
	
	/**
	 * Determines if this sync item is valid.
	 * The sync item's result code is checked for validity.
	 * 
	 * @return <code>true</code> if the item is valid,
	 *   <code>false</code> otherwise
	 */
	public final boolean isValid(Object context) {
		if ( !super.isValid(context)) {
			return false;
		}
		
		// Items whose result code is missing or not an Integer are rejected.
		if ( !(get( 1051678 ) instanceof Integer) ) {
			Logger.trace("get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) is invalid type");
			return false;	
		}

		return true;
	}
}
