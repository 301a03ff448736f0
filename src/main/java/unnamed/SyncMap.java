/*
 * Keeps the sync map for one data gateway. Each PendingChange is fetched from the gateway's store
 * by sync id or item key, altered, and written back with addMapItem or updateMapItem, passing the
 * store's Result on. Local edits (useNextLcc true) advance the local change counter and queue a
 * pending next change carrying status bits. Other edits set the rcc and, when nothing is pending,
 * change the item in place. The public add, change and remove methods wrap four private helpers,
 * each of which first records the id and current pass via logChange.
 */
package unnamed;

public final class SyncMap
{
	private Logger logger = Logger.getInstance();

	private short mode;

	private DataGateway dataStore;

	private boolean syncEnabled;

	private boolean tracking;

	private int passCount;

	private PackageMap changeLog;

	/**
	 * serviceMode only decides whether flush bumps the store's item count.
	 */
	public SyncMap(short serviceMode, DataGateway service, boolean syncEnabled, boolean tracking)
	{
		this.mode = serviceMode;
		this.dataStore = service;

		// sync and tracking are always switched on; the flag arguments are not used
		this.passCount = 0;
		this.syncEnabled = true;
		this.tracking = true;

		this.changeLog = new PackageMap();

		AbstractSyncMapStore store = dataStore.getStore();
		Logger.notice("[Z7SyncMapDataStore.loadMap()]");
		store.rebuildSyncCache();
		Result result = Result.OK;
	}

	/**
	 * Clears all map items; with mode 0 it stops there, otherwise it returns the result of
	 * incrementing the item count that getStoreVersion reads.
	 */
	public final Result flush()
	{
		dataStore.getStore().clearMapItems();

		if (mode == 0)
		{
			return Result.OK;
		} else
		{
			return dataStore.getStore().incrementItemCount();
		}
	}

	/**
	 * Local add: the data is queued as a pending next change, and the counter is advanced first
	 * only if the item is already mapped.
	 */
	public final Result addItem(int sequence, int folderId, ItemKey key, ItemValue data, short tag)
	{
		return addOrChangeItem(true, sequence, folderId, key, data, tag, (short) 0, false);
	}

	/**
	 * Writes data, key, sequence and itemTag as rcc straight onto the map item and adds bit 1,
	 * plus bit 32 when keepSettings is set.
	 */
	public final Result changeItem(int sequence, int folderId, ItemKey key, ItemValue data, short tag, short itemTag, boolean keepSettings)
	{
		return addOrChangeItem(false, sequence, folderId, key, data, tag, itemTag, keepSettings);
	}

	/**
	 * Routes to changeOrRemoveItem as a local change; hidden leaves the counter alone, and force
	 * pushes an update through even when nothing differs.
	 */
	public final Result addItemWithFlags(int sequence, int folderId, ItemKey key, ItemValue data, boolean force, boolean hidden)
	{
		return changeOrRemoveItem(true, sequence, folderId, key, data, force, hidden, (short) 0);
	}

	/**
	 * tag becomes the rcc, and a differing tag alone is enough to change the item.
	 */
	public final Result modifyItem(int sequence, int folderId, ItemKey key, ItemValue data, short tag)
	{
		return changeOrRemoveItem(false, sequence, folderId, key, data, false, false, tag);
	}

	/**
	 * Local removal through markItemChanged; removeItemKeep is the other form, which stores
	 * localStatus as the rcc.
	 */
	public final Result removeItem(int folderId)
	{
		return markItemChanged(true, folderId, (short) 0);
	}

	public final Result removeItemKeep(int originalId, short localStatus)
	{
		return markItemChanged(false, originalId, localStatus);
	}

	/**
	 * Local deletion through markItemDeleted; with originWin true it applies in place unless a
	 * change is already pending.
	 */
	public final Result removeItemMark(int folderId, boolean originWin)
	{
		return markItemDeleted(true, folderId, (short) 0, originWin);
	}

	public final Result removeItemFlagged(int folderId, short originalStatus)
	{
		return markItemDeleted(false, folderId, originalStatus, false);
	}

	/**
	 * Deletes the entry by its revision, the same number getItemId reports for a key.
	 */
	public final Result dissociateItem(ItemKey identifier)
	{
		PendingChange[] result = new PendingChange[1];
		if (Result.isSuccess(dataStore.getStore().getMapItemByIdentifier(identifier, result)))
		{
			return dataStore.getStore().deleteMapItem(result[0].getRevision());
		} else
		{
			if (Logger.isLoggingEnabled())
			{
				Logger.notice("Unable to find item : " + identifier);
			}
			return Result.NOT_FOUND;
		}
	}

	public final Result replaceItem(ItemKey oldId, ItemKey newId)
	{
		if (newId == null)
		{
			return dissociateItem(oldId);

		} else
		{
			PendingChange[] result = new PendingChange[1];
			if (Result.isSuccess(dataStore.getStore().getMapItemByIdentifier(oldId, result)))
			{
				result[0].setKey(newId);
				return dataStore.getStore().updateMapItem(result[0]);
			} else
			{
				if (Logger.isLoggingEnabled())
				{
					Logger.notice("Unable to find item : " + oldId);
				}
				return Result.NOT_FOUND;
			}
		}
	}

	public final PendingChange getSyncItem(int syncId)
	{
		PendingChange[] result = new PendingChange[1];
		if (Result.isSuccess(dataStore.getStore().getMapItemBySyncId(syncId, result)))
		{
			return result[0];
		} else
		{
			return null;
		}
	}

	public final PendingChange getSyncItemByData(ItemKey identifier)
	{
		PendingChange[] result = new PendingChange[1];
		if (Result.isSuccess(dataStore.getStore().getMapItemByIdentifier(identifier, result)))
		{
			return result[0];
		} else
		{
			return null;
		}
	}

	/**
	 * Three steps, each stopping at its first error: look up, complete with the given lcc and rcc,
	 * and write back.
	 */
	public final Result completeChanges(int syncId, short lcc, short rcc)
	{
		PendingChange[] result = new PendingChange[1];

		Result r;

		if (Result.isError(r = dataStore.getStore().getMapItemBySyncId(syncId, result)))
		{
			return r;
		}

		if (Result.isError(r = result[0].complete(lcc, rcc)))
		{
			return r;
		}

		return r = dataStore.getStore().updateMapItem(result[0]);
	}

	public final Result forceCompleteChanges(int syncId, short lcc, short rcc)
	{
		if (!syncEnabled)
		{
			return Result.OK;
		}

		PendingChange[] result = new PendingChange[1];

		Result r;

		if (Result.isError(r = dataStore.getStore().getMapItemBySyncId(syncId, result)))
		{
			return r;
		}

		// The result of completeForced is not checked: it answers OK or IGNORED, never an error.
		result[0].completeForced(lcc, rcc);

		return dataStore.getStore().updateMapItem(result[0]);
	}

	public final Result clearPendingChanges(int syncId)
	{
		if (!syncEnabled)
		{
			return Result.OK;
		}

		PendingChange[] result = new PendingChange[1];

		Result r;

		if (Result.isError(r = dataStore.getStore().getMapItemBySyncId(syncId, result)))
		{
			return r;
		}

		if (Result.isError(r = result[0].clearNext()))
		{
			return r;
		}

		return dataStore.getStore().updateMapItem(result[0]);
	}

	public final Result getItemKey(int syncId, ItemKey[] keyArray)
	{
		PendingChange[] result = new PendingChange[1];

		Result r;

		if (Result.isError(r = dataStore.getStore().getMapItemBySyncId(syncId, result)))
		{
			return r;
		}

		keyArray[0] = result[0].getKey();

		return r;
	}

	/**
	 * Type 1 keys are NativeIds and are resolved by getItemIdFromDb; other keys map to the
	 * revision of their map item.
	 */
	public final Result getItemId(ItemKey identifier, int[] idArray)
	{
		if (identifier.getType() == 1)
		{
			return getItemIdFromDb((NativeId)identifier, idArray);
		}
		PendingChange[] result = new PendingChange[1];

		Result r;

		if (Result.isError(r = dataStore.getStore().getMapItemByIdentifier(identifier, result)))
		{
			return r;
		} else
		{
			idArray[0] = result[0].getRevision();
		}
		return r;
	}

	public final Result getItemDb(int folderId, NativeId[] keyArray)
	{
		// ids of the request store are resolved by the request store itself
		if (SyncUtil.isDbRequest(folderId))
		{
			if (Result.isError(dataStore.getRequestStore().createItem(folderId, keyArray)))
			{
				return Result.NOT_FOUND;
			} else
			{
				return Result.OK;
			}
		}

		// Other ids are looked up as sync ids, and the stored key is returned cast to NativeId.
		PendingChange[] result = new PendingChange[1];
		Result r;
		if (Result.isError(r = dataStore.getStore().getMapItemBySyncId(folderId, result)))
		{
			return r;
		} else
		{
			keyArray[0] = (NativeId)result[0].getKey();
		}
		return r;
	}

	/**
	 * A key that is not ready is looked up in the map and answered with its revision; a ready or
	 * null key goes to the request store, whose errors all become NOT_FOUND.
	 */
	public final Result getItemIdFromDb(NativeId key, int[] idArray)
	{
		Result r;
		if (key != null && !key.isReady())
		{
			PendingChange[] result = new PendingChange[1];

			if (Result.isError(r = dataStore.getStore().getMapItemByIdentifier(key, result)))
			{
				return r;
			} else
			{
				idArray[0] = result[0].getRevision();
			}
			return r;
		}

		if (Result.isError(r = dataStore.getRequestStore().getItemState(key, idArray)))
		{
			return Result.NOT_FOUND;
		}

		return Result.OK;
	}

	/**
	 * Each pass raises passCount, which logChange stamps on changed ids; after two calls, changes
	 * are logged with pass 2.
	 */
	public final Result beginPass()
	{
		if (tracking)
		{
			passCount++;
			if (Logger.isLoggingEnabled())
			{
				Logger.notice("Beginning processing pass " + passCount);
			}
		}
		return Result.OK;
	}

	/**
	* Get the map items.
	* @return the value of the map items.
	*/
	public final ElementArray getSyncSettings()
	{
		return dataStore.getStore().mapItems.snapshot().getAll();
	}

	public final Result nextSyncId(int[] syncId)
	{
		syncId[0] = dataStore.getStore().nextSyncId();
		return Result.OK;
	}

	public final Result setStoreVersion(int version)
	{
		return dataStore.getStore().setItemCount(version);
	}

	public final int getStoreVersion()
	{
		return dataStore.getStore().getItemCount();
	}

	/**
	 * put replaces any earlier pass for the same id, so the log keeps only the latest pass in
	 * which each id changed.
	 */
	private void logChange(int folderId)
	{
		//if we are not tracking then bug out and don't set up anything
		if (!tracking)
		{
			return;
		}

		// remember the pass in which this item changed
		changeLog.put(new Integer(folderId), new Integer(passCount));
	}

	/**
	 * A new item is built with no value and the tag in its mask slot and is stored with
	 * addMapItem; a mapped one is updated. A locked item only draws a warning and is still
	 * changed. Example: a local add of a new id leaves the root empty and puts the data in a next
	 * change with bit 1, while the other form writes data and bit 1 onto the root.
	 */
	private Result addOrChangeItem(boolean useNextLcc, int sequence, int folderId, ItemKey key, ItemValue data, short tag, short itemTag, boolean keepSettings)
	{
		logChange(folderId);
		boolean isMapped = false;
		PendingChange mapItem = null;

		// First check whether this item is already in the map.
		mapItem = getSyncItem(folderId);
		if (mapItem != null)
		{
			isMapped = true;
			// Make sure we don't trample a pending change...
			if (mapItem.isLocked())
			{
				Logger.warn("Warning, calling _itemAdded for an item" + "(" + folderId + ") already in the sync map");
			}
		}

		Result rs;

		if (mapItem == null)
		{
			// This item hasn't hit the sync map yet.
			mapItem = new PendingChange(sequence, folderId, key, null, tag);

		} else if (useNextLcc)
		{
			mapItem.nextLcc();
		}

		// Local adds are queued as a pending next entry
		if (useNextLcc && syncEnabled)
		{
			PendingChange pending = new PendingChange(sequence, folderId, key, data, tag);
			pending.addStatus((short) 1);
			// keep the item hidden if requested
			if (keepSettings)
			{
				pending.addStatus((short) 32);
			}
			mapItem.setNext(pending);

		} else
		{
			if (mapItem.hasNext())
			{
				// Not expected: only items without local pending changes
				// should get here.
				Logger.warn("WARNING: Processing a sync map item add for something that" + " shouldn't have had local pending changes but did. " + " This could result in a duplicate item and shouldn't ever really happen.");
			}

			mapItem.setSequence(sequence);
			mapItem.setKey(key);
			mapItem.setValue(data);
			mapItem.setRcc(itemTag);
			mapItem.addStatus((short) 1);

			// If originally hidden, then add to hidden
			if (keepSettings)
			{
				mapItem.addStatus((short) 32);
			}
		}

		if (!isMapped)
		{
			rs = dataStore.getStore().addMapItem(mapItem);
		} else
		{
			// Add functionality translates to an update.
			rs = dataStore.getStore().updateMapItem(mapItem);
		}

		return rs;
	}

	private Result changeOrRemoveItem(boolean useNextLcc, int sequence, int folderId, ItemKey identifier, ItemValue data, boolean force, boolean hidden, short tag)
	{
		logChange(folderId);
		PendingChange mapItem = getSyncItem(folderId);
		if (mapItem == null)
		{
			return Result.NOT_FOUND;
		}
		// The copy lets sameAs below skip the write when nothing differs, and a null data always
		// counts as a change. Example: a modify with useNextLcc false, the same sequence, matching
		// data and an equal tag alters nothing, so OK is returned with no store write.
		PendingChange original = (PendingChange)mapItem.copy();

		// Only change the item if sequence, data or rcc differ, or if forced
		if (sequence != mapItem.getSequence() || data == null || !data.matches(mapItem.getRootValue()) || (!useNextLcc && tag != mapItem.getRcc()) || force)
		{
			// A hidden change leaves both the local counter and the rcc as they are.
			if (!hidden)
			{
				if (useNextLcc)
				{
					mapItem.nextLcc();
				} else
				{
					mapItem.setRcc(tag);
				}
			}
			// A change is queued when it is local and not hidden, or when one is already pending,
			// so it stacks behind earlier pending changes; a missing key or missing data is taken
			// from the map item.
			if (((useNextLcc && !hidden) || mapItem.hasNext()) && syncEnabled)
			{
				if (identifier == null)
				{
					identifier = mapItem.getKey();
				}
				if (data == null)
				{
					data = mapItem.getValue();
				}
				PendingChange pending = new PendingChange(sequence, folderId, identifier, data, mapItem.getMask());
				pending.setRevision(mapItem.getRevision());
				// Need to preserve rcc
				pending.setRcc(mapItem.getRcc());

				// The tail's status is carried over with bit 2 added, so bits set by earlier
				// pending changes are kept.
				pending.addStatus((short)(mapItem.getTail().getStatus() | 2));

				// Non-local or forced changes clear bit 0x10 on the new entry.
				if (!useNextLcc || force)
				{
					pending.removeStatus((short) 16);
				}
				mapItem.setNext(pending);
			} else
			{

				// If we aren't enabled to deal with changes, update the old
				// one in place.
				mapItem.setSequence(sequence);

				if (identifier != null)
				{
					mapItem.setKey(identifier);
				}
				if (data != null)
				{
					mapItem.setValue(data);
				}

				mapItem.addStatus((short) 2);

				if (!useNextLcc || force)
				{
					mapItem.removeStatus((short) 16);
				}
			}
		}

		if (mapItem.sameAs(original))
		{
			if (Logger.isVerboseEnabled())
			{
				Logger.debug("skipping update for syncItem " + mapItem.getRevision());
			}
			return Result.OK;
		}

		return dataStore.getStore().updateMapItem(mapItem);
	}

	/**
	* Marks the item as removed; returns NOT_FOUND when it is not in the map.
	*/
	private Result markItemChanged(boolean useNextLcc, int folderId, short tag)
	{
		logChange(folderId);

		PendingChange mapItem = getSyncItem(folderId);
		Result x = null;
		if (mapItem == null)
		{
			return Result.NOT_FOUND;
		}

		if (useNextLcc)
		{
			mapItem.nextLcc();
		} else
		{
			mapItem.setRcc(tag);
		}

		Result r;
		// Precedence reads this as (!useNextLcc && !hasNext) || !syncEnabled. A non-local removal
		// with nothing pending empties the item in place and writes it, returning any error before
		// the common write. Every other case queues a next change with the tail's status plus bit
		// 4.
		if (!useNextLcc && !mapItem.hasNext() || !syncEnabled)
		{
			mapItem.setValue(null);

			mapItem.addStatus((short) 4);

			if (Result.isError(r = dataStore.getStore().updateMapItem(mapItem)))
			{
				return r;
			}
		} else
		{
			PendingChange pending = new PendingChange(mapItem.getSequence(), folderId, mapItem.getKey(), null, mapItem.getMask());

			pending.setRevision(mapItem.getRevision());
			// Need to preserve rcc
			pending.setRcc(mapItem.getRcc());

			pending.addStatus((short)(mapItem.getTail().getStatus() | 4));

			mapItem.setNext(pending);
		}

		return dataStore.getStore().updateMapItem(mapItem);
	}

	/**
	* Marks the item as deleted; returns NOT_FOUND when it is not in the map.
	*/
	private Result markItemDeleted(boolean useNextLcc, int folderId, short tag, boolean originWin)
	{
		logChange(folderId);
		PendingChange mapItem = getSyncItem(folderId);
		if (mapItem == null)
		{
			return Result.NOT_FOUND;
		}

		if (useNextLcc)
		{
			mapItem.nextLcc();
		} else
		{
			mapItem.setRcc(tag);
		}

		// A local deletion queues a change unless originWin is set, and anything already pending
		// forces queueing too. Both paths set bit 0x10 and clear bit 32; the queued one adds these
		// to the tail's status. Example: originWin true with no pending change nulls the value in
		// place.
		if (((useNextLcc && !originWin) || mapItem.hasNext()) && syncEnabled)
		{
			PendingChange pending = new PendingChange(mapItem.getSequence(), folderId, mapItem.getKey(), null, mapItem.getMask());

			pending.setRevision(mapItem.getRevision());
			// Need to preserve rcc
			pending.setRcc(mapItem.getRcc());

			pending.addStatus((short)(mapItem.getTail().getStatus() | 0x10));

			pending.removeStatus((short) 32);

			mapItem.setNext(pending);
		} else
		{
			mapItem.setValue(null);

			mapItem.addStatus((short) 16);

			mapItem.removeStatus((short) 32);
		}
		return dataStore.getStore().updateMapItem(mapItem);
	}
}
