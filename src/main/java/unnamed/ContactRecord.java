package unnamed;

/**
 * A contact as the directory search and the phone book exchange it. Lists hold [properties, value] pairs:
 * 0 [_, display name], 1 [_, {0 last, 1 first}], 3 [_, nickname], 4 phone pairs [{0: types "FAX" "CELL" "HOME"
 * "WORK" "PAGER"}, number], 5 e-mail pairs [{}, address]; 4098 the phone's UID once stored there.
 */
public class ContactRecord extends SyncEntry {
	public ContactRecord() {
	}

	/**
	 * Wraps the settings of one contact as returned by the directory search.
	 */
	public ContactRecord(ConnectorSettings source) {
		super(source);
	}
}
