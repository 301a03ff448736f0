package unnamed;

/**
 * Directory (contact) search through the relay and its results. The relay's answer (task slot 10007) holds the
 * found contacts at 1056874 and, at 1056875, whether there were more than the 25 asked for.
 */
public abstract class ContactSelection implements ChangeListener {
	public ObjectSet results = new ObjectSet();
	public boolean limitReached;
	private int searchTask = -1;

	abstract void onResult(Result result);

	public final synchronized void search(String query) {
		results.removeAllElements();
		limitReached = false;
		searchTask = TaskScheduler.submitContactSearch(AccountManager.getDefaultAccount(), query, this);
	}

	public final synchronized void clearSearch() {
		if (searchTask != -1) TaskScheduler.cancelTaskById(searchTask);
		searchTask = -1;
		results.removeAllElements();
		limitReached = false;
	}

	public final void onTaskFinished(Task task, Result result) {
		synchronized (this) {
			// A finished task whose id is no longer searchTask belongs to a search that was
			// cancelled or replaced. It is dropped without calling onResult.
			if (task.getResultCode() != searchTask) return;
			searchTask = -1;
			ConnectorSettings answer = (ConnectorSettings) task.getParam(10007);
			if (Result.isSuccess(result) && answer != null) {
				ObjectSet found = answer.getList(1056874);
				for (int i = 0; found != null && i < found.size(); i++) {
					results.addElement(new ContactRecord((ConnectorSettings) found.elementAt(i)));
				}
				limitReached = answer.getBoolean(1056875, false);
			}
		}
		// This runs outside the lock, and also on failure. In that case results stay empty,
		// because search cleared them.
		onResult(result);
	}

	/** Stores a found contact in the phone book: SAVED, DUPLICATE when it is there already, else FAILURE. */
	public final Result saveContact(ContactRecord contact) {
		PimContactStore store = AccountManager.getPlatform().getContactStore();
		// Checked before adding, so an existing contact is reported as DUPLICATE and not stored
		// twice.
		if (store.contains(contact)) return Result.DUPLICATE;
		return Result.isSuccess(store.addContact(contact)) ? Result.SAVED : Result.FAILURE;
	}

	/** Remembers a contact the user acted on; the search screen lists these as earlier contacts. */
	public static void select(ContactRecord contact) {
		ObjectSet recent = AccountManager.getPrimaryAccount().getContacts();
		for (int i = 0; recent != null && i < recent.size(); i++)
			if (recent.elementAt(i) == contact || sharesAddress((ContactRecord) recent.elementAt(i), contact)) return;
		AccountManager.getPrimaryAccount().addContact(contact);
	}

	/** True when the two contacts have an e-mail address (list 5) in common. */
	static boolean sharesAddress(ContactRecord known, ContactRecord contact) {
		ObjectSet mails = contact.getList(5), knownMails = known.getList(5);
		// Only the entries at odd positions (1, 3, 5…) of the contact's list are looked up. The
		// known list is searched whole. A null list on either side means no match.
		for (int i = 1; mails != null && knownMails != null && i < mails.size(); i += 2)
			if (knownMails.contains(mails.elementAt(i)))
				return true;
		return false;
	}
}
