/*
 * Adapts the default account's contact store to the sync map store. Sync calls add, read, update
 * and delete ContactRecords by the id inside a ContactKey, and hand back keys and vCard text
 * through one-element arrays. An update removes the stored contact and adds a new record. Delivery
 * notices decide whether an item counts as delivered or must be resent, and a limit-reached result
 * turns off service 258 for the account. addNewContacts reports device contacts to the sync
 * context.
 */
package unnamed;

public final class ContactDataStore extends AbstractSyncMapStore
{
	ContactDataStore(SyncDataStore store)
	{
		super(store, 258);
	}

	/**
	 * On success key[0] and value[0] are filled; on failure they stay untouched, and the contact
	 * store's result is returned unchanged.
	 */
	public final Result addItem(NativeId request, SyncEntry entry, ItemKey[] key, ItemValue[] value)
	{
		Logger.debug("SDContactStore.addItem:" + entry + " , " + key + " , " + value + "," + request);

		final ContactRecord item = new ContactRecord(entry);
		final Result result = AccountManager.getDefaultAccount().getContactStore().addContact(item);
		if (Result.isSuccess(result))
		{
			final Object tmp = (Object)item.get(4098);
			// The id is read from field 4098 of the record after addContact, and getStoredCount()
			// fills the folder slot, where updateItem instead keeps the old key's folderId.
			key[0] = new ContactKey((String)tmp, getStoredCount(), (short) 258);

			AccountManager.getDefaultAccount().getContactStore();
			// get the full vcard as a String from the PIM object
			final String vCard = ContactCodec.toVCard(item);
			value[0] = new ContactData(vCard);
		}

		return result;
	}

	/**
	 * Deleting an id that is not in the store still returns OK; only an exception from the store
	 * gives FAILURE.
	 */
	public final Result deleteItem(NativeId request, ItemKey key)
	{
		Logger.debug("SDContactStore.deleteItem:" + request + " , " + key);

		String id = ((ContactKey)key).id.toString();
		try
		{
			// check that it exists before removing it
			ContactRecord tmp = AccountManager.getDefaultAccount().getContactStore().getContact(id);

			if (tmp != null)
			{
				AccountManager.getDefaultAccount().getContactStore().removeContact(id);
			}

			return Result.OK;
		} catch (Exception e)
		{
			Logger.trace("PIM ERROR on deleteItem. " + e);
			return Result.FAILURE;
		}
	}

	/**
	 * entry[0] is always overwritten, with null when the id is unknown, which yields FAILURE;
	 * runtime exceptions are logged and rethrown rather than turned into a result.
	 */
	public final Result getItem(NativeId request, ItemKey key, SyncEntry[] entry)
	{
		Logger.debug("SDContactStore.getItem:" + key + " , " + entry + "," + request);

		String id = ((ContactKey)key).id.toString();
		try
		{
			entry[0] = AccountManager.getDefaultAccount().getContactStore().getContact(id);
		} catch (RuntimeException e)
		{
			Logger.info("SDContactStore.getItem()", e);
			throw e;
		}

		if (entry[0] != null)
		{
			return Result.OK;
		} else
		{
			return Result.FAILURE;
		}
	}

	public final boolean onItemDelivered(NativeId request, ItemKey key, ItemChange contactConflict, Result detail)
	{

		Logger.debug("SDContactStore.itemDataDeliveryNotification:" + key + " , " + contactConflict + "," + request + "," + detail);

		// On reaching the limit the contact service is switched off for the account and the
		// delivery counts as handled.
		if (Result.LIMIT_REACHED.equals(detail))
		{
			Logger.warn("itemDataDelivNotif: Contact limit reached at other endpoint");
			Account acc = AccountManager.getAccountList().findAccount(accountId);

			// Only an account found by this store's accountId that still has service 258 on gets
			// the message, loses its 258 data store and has the service deactivated; the notice
			// counts as handled either way.
			if (acc != null && acc.isServiceEnabled((short) 258))
			{

				UiFacade.notifyHandler(4096,
				ErrorBuilder.format("Gr\u00e4nsen har n\u00e5tts och det g\u00e5r inte att l\u00e4gga till fler kontakter i {0}-kontaktlistan. Ta bort n\u00e5gra kontakter fr\u00e5n listan och aktivera kontaktsynkroniseringen fr\u00e5n inst\u00e4llningarna igen.",
				new String[] { acc.accountName }));

				acc.getDataStores().deleteDataStore((short) 258);
				acc.deactivateService((short) 258, true);
			}
			return true;
		}

		if (detail != null && Result.isError(detail))
		{
			Logger.notice("Should be resent");
			// should be resent
			return false;
		}

		// Without an error, delivery counts as done only if the contact still exists in the
		// default account's store.
		String id = ((ContactKey)key).id.toString();
		ContactRecord item = AccountManager.getDefaultAccount().getContactStore().getContact(id);
		if (item != null)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public final void onMapItemEvent(short eventId, Object eventData, Result detail)
	{
		Logger.debug("SDContactStore.packageDataDeliveryNotification:" + eventId + " , " + eventData + "," + detail);
		//not interested
	}

	public final Result refresh()
	{
		Logger.debug("SDContactStore.resetData:");

		return Result.OK;
	}

	/**
	 * Returns NOT_FOUND for an unknown id and FAILURE on any exception; if the re-add fails, its
	 * result is returned after the old contact has already been removed.
	 */
	public final Result updateItem(NativeId request, ItemKey key, SyncEntry entry, ItemKey[] outKey, ItemValue[] outValue)
	{

		Logger.debug("SDContactStore.updateItem:" + request + " , " + key + "," + entry);

		// get the PIM id and update the entry
		String id = ((ContactKey)key).id.toString();

		try
		{
			ContactRecord tmp = AccountManager.getDefaultAccount().getContactStore().getContact(id);
			// already removed, cannot update
			if (tmp != null)
			{
				Logger.notice("SDContactStore.updateItem - removing and re-adding! " + id);
				AccountManager.getDefaultAccount().getContactStore().removeContact(id);

				// Now add the contact
				ContactRecord item = new ContactRecord(entry);
				Result added = AccountManager.getDefaultAccount().getContactStore().addContact(item);
				if (!Result.isSuccess(added))
				{
					return added;
				}

				ContactKey pm = (ContactKey)key;
				String strId = (String)item.get(4098);
				// The new key keeps the old key's folderId but takes the id read from the re-added
				// record under 4098.
				ContactKey k = new ContactKey(strId, pm.folderId, (short) 258);
				outKey[0] = k;
				String vCard = ContactCodec.toVCard(item);
				outValue[0] = new ContactData(vCard);
			} else
			{
				return Result.NOT_FOUND;
			}
		} catch (Exception e)
		{
			Logger.trace("PIM ERROR on updateItem. " + e);
			return Result.FAILURE;
		}

		return Result.OK;
	}

	final Result finishClear()
	{
		return Result.OK;
	}

	/**
	* Reports each contact of the list to the sync context as an added item.
	* @param contacts the list of contacts.
	*/
	public final void addNewContacts(ElementArray contacts, boolean addFlag)
	{
		// Drains the iterator; each contact gets a folder id from createItem, and only on success
		// is the add persisted with a new key and the vCard, passing addFlag through.
		while (contacts.hasNext())
		{
			ContactRecord newContact = (ContactRecord)contacts.next();
			String vcardUid = (String)newContact.get(4098);

			try
			{
				Logger.info("Calling Contacts item added");
				NativeId folder[] = new NativeId[1];
				Result res = createItem(0, folder);
				if (Result.isSuccess(res))
				{
					ContactKey newKey = new ContactKey(vcardUid, getStoredCount(), (short) 258);
					ContactData data = new ContactData(ContactCodec.toVCard(newContact));
					context.persistItemAdded(folder[0], newKey, data, addFlag);
				} else
					Logger.warn("Unable to get FOLDER_NONE for new Contact");
			} catch (Exception e)
			{
				// An exception for one contact is logged, and the loop goes on with the next.
				Logger.warn("updateNewContact", e);
			}
		}
	}
}
