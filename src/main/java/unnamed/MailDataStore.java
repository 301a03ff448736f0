/*
 * Keeps one account's mail in three record stores: folder objects in store 1, mail headers in
 * store 2 and message bodies in store 3. The Folder objects in the in-memory map hold each
 * folder's header ids, timestamps and unread count, and are written back whenever a header is
 * added or removed. The class is also the mail data store for the sync module: it builds items
 * from stored mail, saves and deletes items on request, and moves a mail between the outbox, sent
 * and drafts folders as delivery results arrive. markLoaded has to run first, since it sets the
 * account and the folder map that later calls read. Most methods that change the stores are
 * synchronized on the store, and they share the folder map, the account's unread and sync-pair
 * state, and the sync map items kept by the parent class.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class MailDataStore extends AbstractSyncMapStore implements TransferListener {
  /**
   * Counts transport errors reported to onMapItemEvent. It starts at -1 and goes back to -1 after
   * a success or after the final failure notice; with maxRetries at 5, six errors raise it from -1
   * to 5, and the seventh error reports the failure.
   */
  private int retryCount = -1;
  
  /**
   * Static, so the limit is the same for every instance.
   */
  private static int maxRetries = 5;

  /**
   * Set from the context in markLoaded; before that, getAccount asks the context directly.
   */
  private Account account;
  
  /**
   * Folder map keyed by folder id. loadFolders replaces it with a new, reordered map, so callers
   * that use positions (getFolder, getFolderSlot, headerAt) depend on the order that orderFolders
   * builds.
   */
  public ConnectorSettings folders;
  
  /**
   * The 256 passed to the parent is the same value this class uses as the store tag in every
   * TransferSession key it builds and checks in headerFromSyncItem.
   */
  MailDataStore(SyncDataStore parent) {
    super(parent, 256);
  }

  
  /**
   * Runs once per load because the loaded flag is checked first; finishClear clears the flag, so
   * the next call loads everything again. The first time, when store 1 is empty, four default
   * folders are created and written; after that the map is always rebuilt from store 1, and the
   * store registers with the scheduler.
   */
  final void markLoaded()
  {
      if (loaded)
          return;

      // The account has to be set before the default folders are named, because each name lookup
      // uses the account's language.
      this.account = this.context.getAccount();
      MailDataStore mds = this;
      // store 1 holds the folders
      if (RecordStore.getStore(1, mds.accountId).isEmpty())
      {
          Logger.notice("Initializing Folder store");
          // addFolder puts each new folder into this map, so the map must exist before the first
          // call.
          mds.folders = new ConnectorSettings();

          // create inbox (required)
          {
              Folder f = new Folder(-1, (short) 1, (short) 0);
              f.setName(ResourceStrings.lookupOrDefault("folder.inbox", mds.account.language, "Inkorg"));
              // Only the folder created first, named from the inbox key, is flagged as the default
              // folder.
              f.defaultFolder = true;
              mds.addFolder(f, false, (short) 0);
          }
          // create outbox
          {
              Folder f2 = new Folder(-1, (short) 2, (short) 0);
              f2.setName(ResourceStrings.lookupOrDefault("folder.outbox", mds.account.language, "Utkorg"));
              mds.addFolder(f2, false, (short) 0);
          }
          {
              Folder f3 = new Folder(-1, (short) 5, (short) 0);
              f3.setName(ResourceStrings.lookupOrDefault("folder.sent", mds.account.language, "Skickade"));
              mds.addFolder(f3, false, (short) 0);
          }
          {
              Folder f4 = new Folder(-1, (short) 4, (short) 0);
              f4.setName(ResourceStrings.lookupOrDefault("folder.drafts", mds.account.language, "Utkast"));
              mds.addFolder(f4, false, (short) 0);
          }
      }

      // A forced reload makes the map hold what was actually written to store 1, in the order
      // orderFolders gives.
      mds.folders = mds.loadFolders(true);
      Logger.notice("Folders created");
      mds.createStores();

      Logger.notice(mds.account.accountName + " cache init done");
  
      // The flag is set before registering, so a call to markLoaded made from the scheduler
      // returns at once.
      this.loaded = true;
      SyncScheduler.register(this);
  }

	/**
	 * Its only work is a forced reload of the folder map from store 1; refresh calls it after the
	 * header and message stores have been deleted.
	 */
	private synchronized void createStores()
	{
		Logger.notice("creating header and message recordstores");
		this.folders = this.loadFolders(true);
	}
	
	/**
	 * Reads store 1 only when the map is empty or force is true; otherwise it just reorders the
	 * folders already in memory. Records are put by folder id, so a stored folder replaces an
	 * in-memory one with the same id. A record that cannot be read or decoded is logged and
	 * skipped, and the other records still load.
	 */
	public synchronized ConnectorSettings loadFolders(boolean force)
	{
		if(this.folders == null)
			this.folders = new ConnectorSettings();

		if((this.folders.isEmpty()) || (force))
		{
			// The list of record ids is taken once before the loop; each record is then read by
			// id.
			int[] ekeys = RecordStore.getStore(1, this.accountId).getRecordIds();
	    for(int ii = 0; ii < ekeys.length; ii++) 
        try
				{
					byte[] bb = RecordStore.getStore(1, this.accountId).readRecord(ekeys[ii]);
					Folder f = (Folder) StreamCodec.deserialize(bb);
					this.folders.put(f.id, f);
					Logger.notice("Folder got:" + f.getName());
				}
				catch (Exception e)
				{
					Logger.trace("[MDS.getFolders]",e);
				}
		}
		
    // order the folders so parents come before their children
		this.folders = orderFolders(this.folders);
		return this.folders;
	}
	
	/**
	 * Order folders so they can't have parents with higher ids
	 */
	private static ConnectorSettings orderFolders(ConnectorSettings unorderedFolders)
	{
		// Work on a copy: the store's map stays whole for the threads that read it without the lock
		unorderedFolders = new ConnectorSettings(unorderedFolders);
		// Built only after the vector below holds the final order.
		ConnectorSettings newFolders = new ConnectorSettings();
		// Working list in the final order; folders are inserted into it one at a time.
		Vector v = new Vector();
		// Each pass moves exactly one folder from the copy into the vector, so the loop runs once
		// per folder.
		while(!unorderedFolders.isEmpty())
		{
			// The first folder left is the candidate, unless its parent has not been placed yet;
			// in that case the scan moves to later entries. The scan stops at the last entry even
			// if that entry's parent is still unplaced.
			Folder f = (Folder) unorderedFolders.valueAt(0);
			int ii = 1;
			
			// Example: the copy holds B (id 7, parent 3) and then A (id 3, parent 0). B's parent
			// is still in the copy, so A is taken first and appended; in the next pass B's parent
			// has been placed, so B goes after it.
			while(f.parentId != 0 && unorderedFolders.containsKey(f.parentId) && ii < unorderedFolders.size())
				f = (Folder) unorderedFolders.valueAt(ii++);
			
			boolean inserted = false;
			// A folder is never placed before its parent: the search starts after the parent.
			int start = 0;
			// start ends one past the last placed folder whose id equals the candidate's parent
			// id, or stays at 0 for a top-level folder.
			for(int kk = 0; kk < v.size(); kk++)
				if(((Folder) v.elementAt(kk)).id == f.parentId) start = kk + 1;
			for(int jj = start; jj < v.size(); jj++)
			{
				Folder z = (Folder) v.elementAt(jj);
				// The candidate goes before the first later folder with a higher id; a child also
				// goes before any folder whose id is above its parent's. Example: vector ids 1, 2,
				// 5 and a top-level folder with id 4 give 1, 2, 4, 5.
				if(z.id > f.id || (f.parentId != 0 && f.parentId < z.id))
				{
					v.insertElementAt(f, jj);
					unorderedFolders.remove(f.id);
					inserted = true;
					break;
				}
			}

			// No later folder qualified, so the candidate goes at the end.
			if(!inserted)
			{
				v.addElement(f);
				unorderedFolders.remove(f.id);
			}
		}
				
		// The new map is filled in the vector's order.
		for(int ii = 0; ii < v.size(); ii++)
		{
			Folder z = (Folder) v.elementAt(ii);
		  newFolders.put(z.id, z);
		}
		
		return newFolders;
	}
	
	/**
	 * Takes a new record id from store 1 and keeps it as the folder's storeId, which saveFolder
	 * later uses to overwrite the same record. It also adds a sync map item for the folder and
	 * notifies the listener with event 0.
	 */
	private synchronized void addFolder(Folder folder, boolean pop, short change)
	{
    Logger.notice("ADDING FOLDER " + folder.getName());
		int folderId = RecordStore.nextId(1, this.accountId);
    Logger.notice("NEXT ID FOR FOLDER:" + folderId);
    Folder f = (Folder) folder;
    f.storeId = folderId;
    // Set before the write so the stored record carries it.
    f.isNew = false;
    
    int recordId = -1;
    try
    {
      // If the write fails it is only logged: the folder still goes into the map, and its
      // FolderKey is built from the recordId of -1.
      recordId = RecordStore.write(1, this.accountId, folderId, f);
    }
    catch (Exception e)
    {
      Logger.trace("Not able to save folder " + folder, e);
    }
    folders.put(f.id, f);
	  Logger.notice("FolderAdded creating sync item for that");
		ItemInfo data = new ItemInfo(folder);
		FolderKey key = new FolderKey(recordId);
		// The item is built with revision 0 and the flags of an ItemInfo made from the folder.
		PendingChange item = new PendingChange(0, f.id, key, null, data.getFlags());
		addMapItem(item);
		notifyListener(item, 0);
	}

  /**
   * Overwrites the folder's record at its storeId. Header writes and deletes call this so that the
   * stored folder index matches the header store; a failed write is only printed.
   */
  public synchronized void saveFolder(Folder folder)
  {
    try
    {
      RecordStore.write(1, this.accountId, folder.storeId, folder);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
	/**
	 * Used in log text. An id that is not in the map gives "Error-" followed by the id, for
	 * example "Error-9".
	 */
	private String folderName(int folderId)
	{
    if(!folders.containsKey(folderId)) {
      return "Error-"+folderId;
    }
	  return((Folder)folders.get(folderId)).getName();
	}

	public Folder getFolder(int position)
	{
		return (Folder)folders.valueAt(position);
	}
	
	/**
	 * Returns the key at a map position, cast to short.
	 */
	public short getFolderSlot(int position)
	{
		return (short)folders.keyAt(position);
	}

	/**
	 * Linear search for the map position of a folder id. Example: keys 1, 2, 4, 5 and folderId 5
	 * give 3; an id that is not present gives -1.
	 */
	public short findFolderIndex(int folderId)
	{
		for(short ii = 0; ii < folders.size(); ii++)
		{
			if(folders.keyAt(ii) == folderId)
				return(ii);
		}

		Logger.debug("Invalid folderId:" + folderId);
		return (short)-1;
	}

	/**
	 * Reads the body from store 3 by message id; the folder argument only appears in the log.
	 * Returns null when the read fails.
	 */
	public DeviceHolder fetchMail(int mailId, int folder)
	{
		DeviceHolder h = null;
    Logger.notice("[MDS] Getting mail from folder " + folder + " with id " + mailId);
		try
		{
 			h = (DeviceHolder)RecordStore.read(3, this.accountId, mailId);
		}
		catch(Exception e)
		{
			Logger.trace("Couldn't get mail from records localId=" + mailId + " folderId=" + folder, e);
		}
		
		return h;
	}

	/**
	 * The sync map item is saved for every folder except 4 (drafts). The body is then written
	 * under the header's message id, and the header is rewritten and compared with its map item.
	 * Returns false only when the body write fails.
	 */
	public synchronized boolean saveMailItem(PendingChange map, MailRecord header, DeviceHolder mail)
	{
		// save header info to store
		if(header.folderId != 4)
			this.saveSyncMapItem(map);

		if(!this.storeHeaderData(header, mail))
			return false;
      
		// flag false: no extra property is added to the change compared with the server value.
		this.updateHeaderAndSync(header, false);
		
		return true;
	}

  /**
   * Stores a message body in the message store.
   * 
   * @param header MailRecord for the message to be stored
   * @param mail the message body data
   * @return true if successful, false if not
   */
  public synchronized boolean storeHeaderData(MailRecord header, DeviceHolder mail)
  {
    try
    {
      // Passes header.messageId as the record id; saveMail instead passes -1 and keeps the id that
      // comes back.
      RecordStore.write(3, this.accountId, header.messageId, mail);
      return true;
    } 
    catch (Exception e)
    {
      Logger.trace("Couldn't set header data to headerstore", e);
      return false;
    }
  }
  
	/**
	 * Stamps the mail with the current time and with the account's address as sender before
	 * saving. For folder 2 (outbox) the mail goes through createItem and addItem and is then
	 * reported to the context as an added item so that the sync module sends it; any other folder
	 * saves it directly with saveMail. Returns false when the save fails.
	 */
	public synchronized boolean saveNewMail(MailRecord header, DeviceHolder mail)
	{
		boolean res = true;
	  mail.setDate(new Date(System.currentTimeMillis()));
	  mail.setFrom(new MailAddress(1, this.account.email, "", 1));
	  if (header.folderId == 2)
	  {
	    try
	    {
	      // One-element arrays act as out-parameters filled by createItem and addItem.
	      FolderKey[] folderRef = new FolderKey[1];
	      if(Result.isSuccess(this.createItem(2, folderRef)))
	      {
	         TransferSession session[] = new TransferSession[1];
	         ItemValue[] value = new ItemValue[1];
	         if(Result.isSuccess(this.addItem(folderRef[0], mail, session, value, header)))
	           this.context.persistItemAdded(folderRef[0], session[0], value[0], false);
	         else
	           res = false;
	      }
	    }
	    catch (Exception e)
	    {
	      res = false;
	      Logger.trace("[MDS.saveNewMail]", e);
	    }
	  }
	  else if (this.saveMail(mail, header) == -1)
	  {
	    res = false;
	    Logger.trace("[MDS.saveNewMail]");
	  }
	  return res;
	}

	/**
	 * Reads the target folder from key 1051673, which addItem sets just before calling this. A
	 * full folder gives up its oldest mail only when it holds nothing newer than the incoming
	 * mail; if it holds something newer, the result is false and nothing is deleted.
	 */
	private boolean makeRoomForMail(DeviceHolder mail)
	{
		int folderId = mail.getInt(1051673, -1);
	  Folder sourceFolder;
	  if ((sourceFolder = (Folder)folders.get(folderId)).isFull())
	  {
	    // see if we can remove older messages to make room
	    if (!sourceFolder.hasNewerThan(mail.getDate().getTime()))
	    {
	      // getOldestId returns a header id, which deleteMailLocal takes as its localId.
	      int oldId = sourceFolder.getOldestId(); 
	      
	      try
	      {
	        // make room for message
	        Logger.warn("[MDS] Making room for newer message (" + sourceFolder.id + "," + oldId + ")");
	        deleteMailLocal(sourceFolder.id, oldId, true, false);
	      }
	      catch(Exception e)
	      {
	        e.printStackTrace();
	        Logger.trace("[MDS] Error deleting local mail(" + sourceFolder.id + "," + oldId + "):" + e.getMessage());
	        return false;
	      }
	    }
	    else
	    {
	      return false;
	    }
	  }
	  return true;
	}
	
	/**
	 * Writes the body under a new record id, builds a header for it and saves that header, which
	 * assigns the header id that is returned. -1 means nothing was stored. The target folder is
	 * taken from the status of an ItemInfo built on the mail.
	 */
	public synchronized int saveMail(DeviceHolder mail, MailRecord originalHeader)
	{
		ItemInfo data = new ItemInfo(mail);
		MailRecord h = null;
 
    short folderId = (short)data.getStatus();
		Logger.warn("[SDMAIL] Saving mail to folder " + folderName(folderId));
		int msgId = -1;
		try
		{
		  try
		  {
		    // -1 asks the store for a new record; the id that comes back becomes the header's
		    // messageId.
		    msgId = RecordStore.write(3, this.accountId, -1, mail);
		  }
		  catch(Exception e)
		  {
		    // Try to find some space and try again
		    this.purgeSentMail();
		    try
		    {
		      msgId = RecordStore.write(3, this.accountId, -1, mail);
		    }
		    catch(Exception e2)
		    {
		      Logger.notice("[MDS] Message not saved to folder:" + folderName(folderId) + " store:Message id:" + -1);
		      return -1;
		    }
		  }
		  
      if(Logger.isLoggingEnabled())
      {
			  Logger.notice("[MDS] Message saved to folder:" + folderName(folderId) + " store: Message id:" + msgId);
      }
			
			// The header id of -1 stays until saveHeader assigns a real one from store 2.
			h = new MailRecord(mail, msgId, -1);
			
			// Types 1 and 2 mark the header outbound and type 3 marks it flagged; other types set
			// neither.
			int type = mail.getType(); 
			if ((type == 1) || (type == 2))
				h.outbound = true;
			else if (type == 3)
				h.flagged = true;
			
			// processing false lets purgeSentMail and pruneOldMessages delete this mail later.
			h.processing = false;
			// moveMail and other re-save paths pass the old header so that replied, forwarded and
			// state carry over to the copy.
			if (originalHeader != null)
			{
				h.replied = originalHeader.replied;
				h.forwarded = originalHeader.forwarded;
				h.state = originalHeader.state;
			}
			
			Result result = this.saveHeader(h);
			if(Result.isError(result))
			{
				// The header couldn't be written so remove the body and return an error.
				Logger.debug("Couldn't save header, message body deleted as well");
				// Removing the body keeps store 3 from holding a body that no header refers to.
				RecordStore.deleteRecord(3, this.accountId, msgId);
				return -1;
			}
		}
		catch (Exception e)
		{
			Logger.trace("Couldn't save mail data to headerstore", e);
			return -1;
		}
    
		// Only unread mail in folder 1 (inbox) sets the account to syncing and is dispatched to
		// the UI.
		if (h.folderId == 1 && h.unread)
		{
      this.account.syncing = true;
      UiFacade.dispatchMessage(this.account, h, mail);
		}

		notifyHeaderChanged(this.account, h);
		return(h.headerId);
	}
	
	
  /**
   * Save the header to the header store
   */
	private synchronized Result saveHeader(MailRecord h)
  {
    // The header's folder id must name a loaded folder; all later steps use this object.
    Folder folder = (Folder)folders.get(h.folderId);

    Logger.warn("[SDMAIL] Saving Header...");
    // When the service setting with key 18 is present, the folder is full at that message count;
    // otherwise the folder's own isFull decides. Example: limit 50 and 50 messages held means
    // cleanup is needed.
    Integer maxLimit = (Integer) this.account.serviceHandler.getValue((short) 256, 0, 18);
    Logger.info("Folder max size: " + maxLimit);
    
    boolean needsCleanup;
    if(maxLimit != null)  // messages
    {
      needsCleanup = (folder.getMessageCount() >= maxLimit.intValue());
    }
    else
    {
      needsCleanup = folder.isFull();
    }

    // Same rule as makeRoomForMail: the oldest mail is removed only when the folder has nothing
    // newer than this header, otherwise FOLDER_FULL is returned and nothing is written. A failed
    // removal is only logged, and the header is written anyway.
    if (needsCleanup)
    {
      // see if we can remove older messages to make room
      if (!folder.hasNewerThan(h.date.getTime()))
      {
        int oldId = folder.getOldestId(); 
      
        try
        {
          // make room for message
          Logger.notice("[MDS] Making room for newer message (" + folder.id + "," + oldId + ")");
          deleteMailLocal(folder.id, oldId, true, false);
        }
        catch(Exception e)
        {
          e.printStackTrace();
          Logger.trace("Error deleting local mail(" + folder.id + "," + oldId + "):" + e.getMessage());
        }
      }
      else
      {
        return Result.FOLDER_FULL;
      }
    }
    
    try
    {
      // Header ids come from store 2's next id and are written under that id, so the header id and
      // the record id are the same.
      h.headerId = RecordStore.nextId(2, this.accountId);
      Logger.notice("HEADER_STORE NEXT_ID " + h.headerId);
      
      RecordStore.write(2, this.accountId, h.headerId, h);
      // The folder index receives the timestamp, header id and unread state; saveFolder below
      // stores the updated index.
      folder.addHeader(h.date.getTime(), h.headerId, h.unread);
      // Unread inbox mail gets a sync pair. writeHeaderRecord and deleteMailLocal remove the pair
      // again.
      if (h.folderId == 1 && h.unread)
        this.account.addSyncPair(h.folderId, h.headerId); 
      this.saveFolder(folder);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Any failure after the folder check gives WRITE_FAILED; saveMail then deletes the body it
      // wrote.
      return Result.WRITE_FAILED;
    }
    
    return Result.OK;
  }
  
	/**
	 * Moves a mail by saving a copy in the new folder and only then deleting the original; if the
	 * copy cannot be saved, the original stays and false is returned. A move to the same folder
	 * does nothing and returns true.
	 */
	public synchronized boolean moveMail(MailRecord h, short newFolderId)
	{
		if(newFolderId == h.folderId)
			return(true);

		// fetch the message locally
    h.state = 6;
		DeviceHolder mail = this.fetchMail(h.messageId, h.folderId);
     
		ItemInfo data = new ItemInfo(mail);
		// saveMail takes the folder from the status of an ItemInfo built on the same mail, which
		// is why the status is set before the call.
		data.setStatus(newFolderId);
		int newId = this.saveMail(mail, h);
			
		// if we cannot save, abort and do not delete
		if(newId == -1)
			return(false);
		
    Logger.notice("FLAGS NULL? " + (mail.getFlags() == null) + " mapsize:" + mail.size());
		mail.setFlags(data);
    try
    {
      // notifyList true removes the original's sync map item; a failure here is only printed and
      // the move still reports success.
      deleteMailLocal(h.folderId, h.headerId, true, false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
			
		return(true);
	}

	/**
	 * Only keys tagged 256, the tag this store gives its items, lead to a header; any other key,
	 * or a null item, gives null.
	 */
	public MailRecord headerFromSyncItem(PendingChange item)
	{
		if(item != null)
		{
			TransferSession id = (TransferSession) item.getKey();
			// The key's native id is the header id.
			if(id.storeId == 256)
				return getHeaderById(id.getNativeId());
		}
		else
			Logger.debug("Attempted to retrieve header with null sync map item");
			
		return null;
	}
	
	/**
	 * folderSlot is a position in the folder map and index is a position in that folder's header
	 * list; the header id found there is read from store 2.
	 */
	private MailRecord headerAt(int index, int folderSlot)
	{
		int headerId = ((Folder)this.folders.valueAt(folderSlot)).getHeaderIdAt(index);
		MailRecord rr = getHeaderById(headerId);
		return rr;
	}
	
	/**
	 * Returns null when the header record cannot be read.
	 */
	public MailRecord getHeaderById(int id) 
	{ 
    MailRecord header = null;
    try
    {
      header = (MailRecord)RecordStore.read(2, this.accountId, id);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      Logger.trace("MDS.getHeaderById EXCEPTION, ID: " + id, e);
    }
    return(header);
	}
	
	public void batchDelete(Vector ids)
	{
		// Each element is an Integer header id. A header that cannot be read reaches deleteMail as
		// null, where the resulting exception is caught and logged.
		Enumeration e = ids.elements();
		while(e.hasMoreElements())
			deleteMail(getHeaderById(((Integer)e.nextElement()).intValue()));
	}

	/**
	 * With a sync map item, the header is marked as processing and rewritten, the context records
	 * the delete, and its answer decides whether deleteMailLocal removes the map item. Without a
	 * map item, the mail is deleted locally and any map item lookup happens there. Every exception
	 * is caught and logged.
	 */
	public synchronized void deleteMail(MailRecord header)
	{
			try
			{
        TransferSession sessionId = header.getItemKey(); 
        PendingChange[] items = new PendingChange[1];
        // items[0] is filled only when the lookup succeeds.
        Result result = this.getMapItemByIdentifier(sessionId, items);
				if (Result.isSuccess(result))
				{
					PendingChange item = items[0];
					// set the message state.  We will leave it marked as processing.
					header.processing = true;
					// Rewriting the header stores the processing flag, so purge and prune skip
					// this mail while the delete is pending.
					this.writeHeaderRecord(header);
          // An outbox item is also taken off the scheduler's queue by its revision.
          if (header.folderId == 2) {
            SyncScheduler.removeItem(this.accountId, 256, item.getRevision());
          }
      		boolean remoteChange = this.context.persistDelete(item);
          // delete local 
					deleteMailLocal(header.folderId, header.headerId, remoteChange, false);
				}
				else
				{
			  	Logger.debug("[MDS.deleteMail] Delete mail local, h.m_localId=" + header.headerId
										+ "h.m_folderId=" + header.folderId);
	  			// notifyList true: deleteMailLocal removes a map item if one is found.
	  			deleteMailLocal(header.folderId, header.headerId, true, false);
				}
			}
			catch(Exception e)
			{
				Logger.trace("[MDS.deleteMail]", e);
			}
	}
	
	/**
	 * folderId must name a loaded folder; callers catch what this throws. All removal happens only
	 * when the folder lists localId: header record, sync map item (if notifyList), folder index
	 * entry, body, and sync pair. clearFromSyncCache also deletes the header record when the
	 * folder does not list it, which deleteItem relies on.
	 */
	private synchronized void deleteMailLocal(int folderId, int localId, 
	                                           boolean notifyList, boolean clearFromSyncCache)
	{
		Logger.notice("[MDS] deleteMailLocal(" + folderId + "," + localId + ")");
	  Folder sourceFolder = (Folder)folders.get(folderId);
		MailRecord h = null;
		// A header id the folder does not list skips all removal below.
		if(sourceFolder.indexOf(localId) != -1)
		{
			// This creates a new copy so we need to reset our 'processing' flag
			h = this.getHeaderById(localId);
			// The header read from the store is a new object, so the flag set here does not reach
			// a caller's copy.
			h.processing = true;

			// recalculate the unread counts
			if(h.unread) 
      {
  			// Emptying the inbox's unread count also turns off the account's syncing flag.
  			sourceFolder.decrementUnread();
        if (folderId == 1 && sourceFolder.unreadCount == 0)
          this.account.syncing = false;
      }
			
			// the header record goes with the message; the folder no longer lists it
			RecordStore.deleteRecord(2, this.accountId, h.headerId);

			// see about changing the sync state
      PendingChange item = this.findMapItem(new TransferSession(h.headerId, h.folderId, -1, (short) 256));
			if(notifyList && item != null)
      {
				Logger.warn("[MDS] Removing sync map item " + folderId + "," + localId);
				this.deleteMapItem(item.getRevision());
      }
	
			// remove message reference from folder
			((Folder) folders.get(h.folderId)).removeHeader(h.date.getTime(), h.headerId, false);
			// remove message from database
			RecordStore.deleteRecord(3, this.accountId, h.messageId);

			// When this account is not the selected one, mode is lowered first; once mode is 0,
			// pollInterval is lowered instead, but not below -1. Example: mode 0 and pollInterval
			// 0 give pollInterval -1, which then stays.
			Account active = AccountManager.getAccountList().getSelected();
      if (active != this.account)
      {
        if (this.account.mode > 0)
    			this.account.mode--;
        else if (this.account.pollInterval > -1) 
          this.account.pollInterval--;
      }
			
  		this.account.removeSyncPair(h.folderId, h.headerId);
			this.saveFolder(sourceFolder);
			// Listener event 1 with no item, after the folder has been saved.
			this.notifyListener(null, 1);
			notifyHeaderChanged(this.account, h);
		}
		
		if(clearFromSyncCache)
		{
			if (h == null)
				h = this.getHeaderById(localId);
      
			// The header is read here only when the folder did not list it; if no header can be
			// read, nothing is deleted.
			if (h != null) 
			{
				RecordStore.deleteRecord(2, this.accountId, h.headerId);
				Logger.notice("[MDS] Deleted header from store. ID: " + h.headerId);
			}
		}
	}
	
	/**
	 * Writes the header and compares it with its sync item, without the extra property that flag
	 * adds.
	 */
	public void updateHeader(MailRecord h)
	{
		this.updateHeaderAndSync(h, false);
	}
	
	/**
	 * Always writes the header. When a sync map item exists, the header's unread state, plus key
	 * 1054752 set to TRUE when flag is set, is compared with the item's value; only a difference
	 * is sent to the context and announced as a change.
	 */
	public synchronized void updateHeaderAndSync(MailRecord header, boolean flag)
	{
			this.writeHeaderRecord(header);
			// tell SDM to check if anything changed.
      TransferSession sessionId = header.getItemKey(); 
      PendingChange[] map = new PendingChange[1];
      // The result is ignored; map[0] stays null when there is no item.
      this.getMapItemByIdentifier(sessionId,map);
			
      PendingChange mapItem;
			if((mapItem = map[0]) != null)
			{
        Logger.notice("[MDS.updateHeader] mail identidier= [" + sessionId + "] map item " + AbstractSyncMapStore.describeMapItem(mapItem));
        boolean unread = header.unread;
        Logger.notice("new message unread= " + unread);

				// Carries the read state, plus the extra key below when flag is set.
				PropertyChange data = new PropertyChange();
				data.setUnread(unread);
				if(flag)
          data.properties.put(1054752, BoolValues.TRUE);
			
        // if value is different to server, set to sync pending state
				// if values are the same (server already has updated state) then
				// don't set to sync pending
				if(!data.isEqualTo(mapItem.getValue()))
        {
					try
					{
						// A failure here is logged; the local header has already been written
						// above.
						this.context.persistItemChanged(mapItem, data);
            notifyHeaderChanged(this.account, header);
					}
					catch(Exception e)
					{
            Logger.trace("[MDS.updateHeader]", e);
					}
        }
			}
	}
	
	/**
	 * Keep up with the changes the user made to the message state
	 */
	public synchronized void writeHeaderRecord(MailRecord header)
	{
		// drop the sync pair once the message is read
		if(!header.unread) 
      this.account.removeSyncPair(header.folderId, header.headerId);

		// Any failure is printed and logged; the caller is not told.
		try
    {
      RecordStore.write(2, this.accountId, header.headerId, header);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      Logger.trace("MDS.updateHeaderRecord EXCEPTION. ID: " + header.headerId, e);
    }
	}

	/**
	 * Frees space by pruning mail past the configured age and then deleting sent mail (folder 5)
	 * that is not being processed. saveMail calls this when a body write fails.
	 */
	public synchronized void purgeSentMail()
	{
		// The log is flushed before any deletes start.
		Logger.instance.flush();

		this.pruneOldMessages();
		// remove sent items that are not being processed
		Folder folder = (Folder)this.folders.get(5);
		
		// The position of folder 5 in the map, which headerAt needs.
		int folderSlot = this.findFolderIndex(5);
		
		// The index moves forward only when nothing was removed. Example: three entries with the
		// first being processed: ii becomes 1; the second is deleted, the list shrinks to two, and
		// ii stays 1, which now holds what was the third.
		for(int ii = 0; ii < folder.timestamps.size(); /*NOP*/)
		{
			MailRecord h = this.headerAt(ii, folderSlot);
			// Comparing sizes shows whether the delete removed the entry.
			int before = folder.timestamps.size();
			if(h != null && !h.processing) 
      {
  			try
  			{
  				this.deleteMailLocal(h.folderId, h.headerId, true, false);
  			}
  			catch(Exception e)
  			{
  				e.printStackTrace();
  			}
  			// a header that could not be removed is stepped over
  			if (folder.timestamps.size() == before)
  				ii++;
      }
			else
      {
				ii++;
      }
		}
	}

	/**
	 * Passes no original header, so replied, forwarded and state are not copied to the saved mail.
	 */
	public Result addItem(NativeId itemRequest, 
								SyncEntry entry, 
								ItemKey[] newKey,
								ItemValue[] newValue)
	{
		return this.addItem(itemRequest, entry, newKey, newValue, null);
	}
	
	/**
	 * Saves a message to the folder of the request
	 */
	private Result addItem(NativeId itemRequest, 
								SyncEntry entry, 
								ItemKey[] newKey,
								ItemValue[] newValue,
								MailRecord h)
	{
    // A null entry saves nothing, leaves newKey and newValue unset, and still returns OK.
    if (entry != null) {
  		DeviceHolder mail = new DeviceHolder(entry);
  		// Year, month and day are set to a fixed date; the time of day stays that of the current
  		// time, because the other fields are not changed.
  		if(mail.getDate() == null)
  		{
  		  Calendar c = Calendar.getInstance(Validator.getTimeZone());
  		  c.set(Calendar.YEAR, 2002);
        c.set(Calendar.MONTH, Calendar.FEBRUARY);
        c.set(Calendar.DAY_OF_MONTH,1);
  			mail.setDate(c.getTime());
  		}
    	// The request must be a FolderKey; its id is the target folder.
    	FolderKey folderKey = (FolderKey)itemRequest;
    	int folderId = folderKey.id;
    	try
    	{
  			// Key 1051673 carries the folder id to makeRoomForMail.
  			mail.put(1051673, new Integer(folderId));
        // Make room for mail if necessary, unless we're adding to the outbox
  			if ((folderId != 2) && 
              (!this.makeRoomForMail(mail) || (this.isBlocked(mail))))
          return Result.BLOCKED;
  			
  			// Only outbox mail skips the room check and the block check; mail that fails either
  			// gets BLOCKED without being written.
  			int newId = this.saveMail(mail, h);
  			if(newId == -1)
  			{
        	Logger.trace("[MDS.addItem] cannot save mail, returning Z7_E_FAIL", null);
          UiFacade.handler.showMessage(8192, "Minnet börjar ta slut. Du bör radera några meddelanden.");
  			  return Result.FAILURE;
  			}
  			else
  			{
  				// The new key holds the header id, the folder, the parent's stored item count and
  				// the store tag 256; the value holds the mail's read state.
  				newKey[0] = new 
            TransferSession(newId, folderId, this.getStoredCount(), (short) 256);
  				
          newValue[0] = new PropertyChange();
  				((PropertyChange)newValue[0]).setUnread(mail.isUnread());
          Logger.warn("[MDS] addItem() saved mail item " + newKey[0]);
  			}
    	}
    	catch(Exception e)
    	{
      	Logger.trace("[MDS.addItem] returning Z7_E_FAIL", e);
      	return Result.FAILURE;
    	}
    }
		return Result.OK;
	}
	
	/**
	 * Checks against blacklist and send-only-to-recipients service setting. 
	 */
  private boolean isBlocked(DeviceHolder mail){
    ObjectSet blackList = (ObjectSet)this.account.serviceHandler.getValue((short) 256, 0, 12);
    // An empty enumeration stands in when no list is configured, so the loop below runs zero
    // times.
    ElementArray list = blackList == null ? new ElementArray(new Vector().elements()) : blackList.copyElements();
    String from = mail.getSender().getAddress();
    while(list.hasNext()){
      String address = (String)list.next();
      if(address.equals(from)){
        Logger.info("Blocking message from:"+address);
        return true;
      }      
    }
    boolean filterOnRecipients = Boolean.TRUE.equals(this.account.serviceHandler.getValue((short) 256, 0, 11));
    if(filterOnRecipients){
      boolean allowed = false;
      int toSize = mail.getAddressCount(0);
      int ccSize = mail.getAddressCount(1);
      // Runs up to the longer of the two lists. Example: two To addresses and no Cc: i is 0 and 1,
      // and only the To side is checked.
      for(int i=0; i<toSize || i< ccSize; i++){
        if(i < toSize && mail.getRecipient(0,i).getAddress().equals(this.account.email)){
          allowed = true;         
        }
        if(i < ccSize && mail.getRecipient(1,i).getAddress().equals(this.account.email)){
          allowed = true;
        }        
      }
      if(!allowed){
        Logger.info("Blocking since not in recipients list from:"+mail.getSender().getAddress());
      }
      if(!allowed){
        return true;
      }
    }
    return false;
  }
  
	/**
	 * For event ids other than 1 and 8, an error only moves the connection state from 1 to 3. For
	 * ids 1 and 8, a transport error is counted with retryCount and reported as failed once the
	 * count is used up; otherwise the counter is reset.
	 */
	public void onMapItemEvent(short eventId, Object packageToken, Result packageResult)
	{
    Logger.warn("[SDMailDataStore:packageDataDeliveryNotification] token = " + packageToken + 
                     " Error " + packageResult +
                     " reason code:" + Result.getTransportCode(packageResult) +
                     " Package type = " + eventId);
    
    // An error for any other event stops here without touching the retry counter.
    if((eventId != 1 &&
        eventId != 8) &&
       Result.isError(packageResult))
    {
      if (this.account.connectionState == 1)
      {
        this.account.setConnectionState((byte) 3);
      }
      return;
    }
    
    if(Result.isError(packageResult))
    {
      byte reason = Result.getTransportCode(packageResult);
      if (Result.isTransportError(packageResult))
      {
        // Codes outside this set are only logged; they are still counted below.
        if ((reason != 16) && 
            (reason != 19) &&
            (reason != 18) &&
            (reason != 24) &&
            (reason != 21))
        {
          Logger.debug("Unknown nack reason code " + reason + " received in packageDataDeliveryNotification");
        }
        
        // Code 19 sends the retry-exhausted notice at once and also counts toward the retry limit.
        switch (reason)
        {
          case 19:
            UiFacade.notifyHandlerEvents(new int[]{256, 128});
            UiFacade.notifyHandler(4096, ErrorBuilder.format(new ServiceException(ErrorCode.RETRY_EXHAUSTED), null));
            break;
        }
        
        // After maxRetries counted errors the next one reports the failure and starts the count
        // over at -1.
        if (retryCount < maxRetries)
        {
          retryCount++;
        }
        else 
        {
          UiFacade.notifyHandlerEvents(new int[]{256, 128});
          UiFacade.notifyHandler(4096, ErrorBuilder.format(new ServiceException(ErrorCode.SEND_FAILED), null));
          retryCount = -1;
        }
        return;
      }
    }
    Logger.warn("SEND SUCCESSFUL");
    // The next transport error starts counting from -1 again.
    retryCount = -1;
	}
	
	public Result getDefaultStatus() { return Result.OK; }

	public void onDataDeliveryPending(Object packageToken)
	{
		Logger.notice("[MDS.dataDeliveryPending] token = " + packageToken);
	}
	
	/**
	 * Folders cannot be removed through the sync module; the answer is always NOT_FOUND.
	 */
	public Result deleteFolder(NativeId itemId)
	{
		Logger.debug("TODO [MDS.deleteFolder] " + itemId);
		return Result.NOT_FOUND;
	}

	/**
	 * Calls into deleteMailLocal() 
	 */
	public Result deleteItem(NativeId itemRequest,
								ItemKey item)
	{
  	// The key's native id is a header id. notifyList false keeps the sync map item;
  	// clearFromSyncCache true deletes the header record even if the folder no longer lists it.
  	FolderKey folderKey = (FolderKey)itemRequest;
  	int folderId = folderKey.id;
  	int nativeId = ((TransferSession)item).getNativeId();
		Logger.notice("[MDS.deleteItem] folder = " + folderId + " native id " + nativeId);
		try
		{
			this.deleteMailLocal(folderId, nativeId, false, true);
		}
		catch(Exception e)
		{
      Logger.trace("[MDS.deleteItem] returning Z7_E_FAIL", e);
      return Result.FAILURE;
		}
		return Result.OK;
  }

	public Result prepare(){return Result.OK;}
	public Result finish(){return Result.OK;}
	
	/**
	 * TODO for templates
	 */
	public Result processItem(NativeId itemRequest,
								ItemKey item)
	{
		// get the folder id, if specified
  	FolderKey folderKey = (FolderKey)itemRequest;
  	// Only used for the log line; nothing is read and the result is OK.
  	int folderId = folderKey.id;
		Logger.debug("TODO [MDS.getItem, template] folder = " + 
												this.folderName(folderId) + " item id " + item);
		return Result.OK;
	}

  /**
   * Copies data for mail into a sync entry to be processed by the Sync Module
   */
	public Result getItem(NativeId itemRequest,
								ItemKey item,
								SyncEntry[] data)
	{
		// get the folder id, if specified
  	FolderKey folderKey = (FolderKey)itemRequest;
	  // Used only for the log line; the mail is found through the header.
	  int folderId = folderKey.id;

		Logger.warn("[MDS.getItem] folder = " + 
												this.folderName(folderId) + " item id " + item);
		
		// get the msg id and headers, if available
		TransferSession mailId = (TransferSession)item;
		MailRecord h;
		DeviceHolder mailObj;
		
		// The key's native id is a header id; the body is then read under the header's message id.
		// Without either, the result is NOT_SUPPORTED and data[0] is left unset.
		if((h = this.getHeaderById(mailId.getNativeId())) != null)
		{
			if((mailObj = this.fetchMail(h.messageId, h.folderId)) != null)
			{
        StringBuffer buf = new StringBuffer("[MDS.getItem] found mail, summary = ");
        ConnectorSettings o = mailObj;
        buf.append(
            new StringBuffer()
            .append(" [sub]=").append(o.getString(1054721, null))
            .append(" [sender]=").append(o.get(1054725))
            .append(" [imprtance]=").append(o.getString(1054732, null))
            .append(" [date]=").append(o.getDate(1054723))
            .append(" [unread]=").append(o.getBoolean(1054724, true))
            .toString()
        );
        
				Logger.warn(buf.toString());
				// copy the map to the data
				mailObj.finishReading();
				// The files attached on the phone go up in chunks while the mail waits in the outbox.
				if (h.folderId == 2 && mailObj.getAttachmentList() != null)
					new AttachmentUploader(this, mailId, mailObj.getAttachmentList()).start();
				// data[0] is set only here, after finishReading, and any attachment upload starts
				// before the mail is returned.
				data[0] = mailObj;
				return Result.OK;
			}
		}

		return Result.NOT_SUPPORTED;
	}

	/**
	 * Ignores the entries and behaves like processItem.
	 */
	public Result processItemWithEntries(NativeId itemRequest,
								ItemKey item,
								SyncEntry[] orgData,
								SyncEntry modifiedData)
	{
		return this.processItem(itemRequest, item);
	}

	/**
	 * Only wraps the folder id in a FolderKey; nothing is stored and the result is always OK.
	 * saveNewMail passes the result to addItem.
	 */
	public Result createItem(int targetFolderId, NativeId[] itemRequest)
	{
		itemRequest[0] = new FolderKey(targetFolderId);
		return Result.OK;
	}

	/**
	 * Look up the folder id for the folder the message is supposed to store in
	 */
	public Result getItemState(NativeId itemRequest, int[] id)
	{
		// The folder id of the request is written to id[0]; a null request gives NOT_SUPPORTED
		// with id[0] unchanged.
		if(itemRequest == null)
			return Result.NOT_SUPPORTED;
		else
			id[0] = ((FolderKey)itemRequest).id;

		return Result.OK;
	}

	/**
	 * Handles the delivery result of an item sent to the server.
	 */
	public synchronized boolean onItemDelivered(NativeId itemRequest,
								ItemKey serverKey,
								ItemChange curItemInfo,
								Result table)
	{
		// Applies a delivery result to the stored mail. The parent id from the item says which
		// folder the mail was sent from. An error with code 5 returns false, the only false
		// result, before anything changes.
		Logger.notice("[MDS.itemDataDeliveryNotification] Z7Result: 0x" + table + " error?" + Result.isError(table));
    int statusId = curItemInfo.getParentId();
    // Both lookups can give null; m is null whenever q is.
    MailRecord q = this.getHeaderById(((TransferSession) serverKey).getNativeId());
    DeviceHolder m = q == null ? null : this.fetchMail(q.messageId, q.folderId);
		
		if(Result.isError(table) && table.getCode() == 5)
		{
			return false;
		}
		
		if(m == null)
			Logger.trace("Mail not found for data delivery notification");
		else
		{
			// For outbox mail: OK and BLOCKED both count as delivered and move the mail to sent
			// (5) as read; RETRY puts the key back on the scheduler; any other error, when the
			// account is not active, moves the mail to drafts (4) as unread; other errors leave
			// the mail as it is.
			if(statusId == 2)
      {
        boolean add = false;
        if(!Result.BLOCKED.equals(table) && !Result.OK.equals(table))
        {
          if(Result.RETRY.equals(table))
          {
            add = false;
            SyncScheduler.addItem(q.getItemKey(), this.account);
          }
          else if(!this.account.isActive())
          {
            // The mail goes to drafts, flagged outbound and unread, with key 1051673 changed to
            // match.
            add = true;
            q.folderId = 4;
            m.setOutbound(true);
            q.unread = true;
            Logger.warn("RECIPIENT:"+m.getRecipient(0,0));
            m.put(1051673, new Integer(4));
            UiFacade.notifyHandlerEvents(new int[]{256, 128});
            UiFacade.notifyHandler(4096, "Det gick inte att skicka e-postmeddelandet. Meddelandet har sparats i Utkast");
          }
        }
        else
        {
          // Delivered mail becomes a read sent copy, no longer flagged outbound.
          add = true;
          q.folderId = 5;         
          m.setOutbound(false);
          q.unread = false;
          m.put(1051673, new Integer(5));
          m.setRead(true);
        }
				// For a move, the copy is saved first through saveNewMail, which also stamps the
				// current time and the account's sender address.
				if(add)
				{
          boolean saved = false;
          try
          {
            saved = this.saveNewMail(q, m);
          }
          catch (Exception e)
          {
            Logger.trace("Failed to delete mail from Outbox " + serverKey);
          }
	        // The new copy is saved first. Only once it is saved is the outbox record removed; a
	        // copy that could not be saved leaves the mail in the outbox. The sync map item goes.
	        if (saved)
	        this.deleteItem(itemRequest, serverKey);
	        // remove from sync list
          PendingChange done = this.findMapItem(serverKey);
          // The sync map item of the sent key is removed whether or not the copy was saved.
          if (done != null)
            this.deleteMapItem(done.getRevision());
				}
 			}
      else
      {
        // From other folders, a permanent error on mail whose header is still in folder 2 of an
        // inactive account moves it to drafts; the outbox record is deleted only if the new copy
        // is saved. The log line that follows is written for every permanent error.
        if (Result.isError(table) && 
            !Result.isRetryable(table))
        {
          if(!this.account.isActive() && q.folderId == 2)
          {
            q.folderId = 4;
            m.setOutbound(true);
            q.unread = true;
            Logger.warn("RECIPIENT:"+m.getRecipient(0,0));
            m.put(1051673, new Integer(4));
            UiFacade.notifyHandlerEvents(new int[]{256, 128});
            UiFacade.notifyHandler(4096, "Det gick inte att skicka e-postmeddelandet. Meddelandet har sparats i Utkast");
            if (this.saveNewMail(q, m))
            {
              this.deleteItem(itemRequest, serverKey);
            }
          }
          
          Logger.trace(table + " -- Error, received a permanent error for new outbound message " +
              ".  We need handling for this case and should move back to Drafts, etc.");
        }
        else if (table.equals(Result.BLOCKED))
        {
          // A blocked item that did not come from the outbox is deleted locally.
          this.deleteItem(itemRequest, serverKey);
        }
        else if (Result.isError(table))
        {
          // unrecoverable error from the connector, just log it
          Logger.trace("Received error code: 0x " + table + " from connector.  There is no recoverable action so removing change and ignoring error");
        }
      }
		}
			
		return true;
	}
	
	/**
	 * Nothing is merged; always OK.
	 */
	public Result mergeEntries(SyncEntry primary, SyncEntry secondary)
	{
		Logger.debug("TODO [MDS.mergeEntries] primary = " + primary + " secondary " + secondary);
		return Result.OK;
	}

	/**
	 * Only logs and returns OK; pruneOldMessages calls this before each delete.
	 */
	public Result updateItem(NativeId itemRequest,
								ItemKey serverKey)
	{
		Logger.debug("TODO [MDS.processReceivedItemResponse] folder = " + 
							  itemRequest +	" item id " + serverKey);
		return Result.OK;
	}

	/**
	 * Get rid of mail older than x days
	 */
	public Result pruneOldMessages() 
	{
    // Service key 1 holds the maximum age in days and must be set, as it is cast and unboxed
    // without a check.
    int age = ((Integer)this.account.serviceHandler.getValue((short) 256, 0, 1)).intValue();
		// The 24L makes the product a long. Example: 30 days gives 30 x 24 x 3,600,000 =
		// 2,592,000,000 ms, more than an int can hold.
		long timeTooOld = System.currentTimeMillis() - (age * 24L * 3600000L);
		int removed = 0;

    Logger.notice("PRUNING OLD MESSAGES, max age: " + age + " days. Folders: " + folders.size());
		// Every folder is checked; headerAt takes this loop index as the folder's map position.
		for(int folder = 0; folder < folders.size(); folder++)
		{
			Folder f = (Folder)folders.valueAt(folder);
      Logger.notice("CHECKING OLD MAIL:" + f.getName() + " " + f.timestamps.size());
			int ii = 0;
			// Timestamps are indexed in step with the folder's header ids, so headerAt(ii, folder)
			// gives the header of the entry tested here.
			while(ii < f.timestamps.size())
			{
				if(((Long)f.timestamps.elementAt(ii)).longValue() < timeTooOld)
				{
					// if it isn't already being deleted then delete it
	    		MailRecord h = this.headerAt(ii, folder);
					// Headers that are missing or being processed are skipped and the index moves
					// on.
					if(h != null && !h.processing) 
          {
            try
            {
              TransferSession sessionId = new TransferSession(h.headerId, h.folderId, -1, (short) 256);
              FolderKey folderKey = new FolderKey(h.folderId);
              this.updateItem(folderKey, sessionId);
              // The size before the delete shows whether the entry was removed; if not, the index
              // still advances, so the loop cannot stall.
              int before = f.timestamps.size();
    					this.deleteMailLocal(h.folderId, h.headerId, true, false);
              removed++;
              // the entry is gone, so the same index now holds the next one
              if (f.timestamps.size() < before)
                continue;
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
          }
				}
				ii++;
			}
		}

    Logger.notice("Removed " + removed + " old messages");
		return Result.OK;
	}
	
	/**
	 * Not implemented; returns null.
	 */
	public Result getPendingCount()
	{
		Logger.debug("TODO [MDS.refreshAllRequested]");
		return null;
	}
	
	/**
	 * Empty header and message stores and ask for sync state refresh
	 */
	public Result refresh()
	{
		// clear the folder indexes
		Logger.warn("MDS.resetData");
		// Each folder's index and unread count are cleared and saved before the header and message
		// stores are dropped, so no stored folder lists a header that no longer exists.
		for(int ii = 0; ii < folders.size(); ii++)
		{
			Folder f = (Folder)folders.valueAt(ii);
			f.timestamps.removeAllElements();
			f.headerIds.removeAllElements();
			f.unreadCount = 0;
			this.saveFolder(f);
		}
		
		this.deleteMessageStores();
		// The folder map is reloaded from store 1, which still holds the emptied folders.
		this.createStores();
		
		try
		{
			// The context is asked to reset the sync state, which, per this class's own note, is
			// meant to trigger a refresh; only a failure here gives FAILURE.
			this.context.resetSyncState(true);
		}
		catch(Exception e)
		{
      Logger.trace("[MDS.resetdata] returning Z7_E_FAIL", e);
      return Result.FAILURE;
		}
		return Result.OK;
	}

	/**
	 * remove header and message stores
	 */
	private synchronized void deleteMessageStores()
	{     
    // The inner finally still deletes store 3 when deleting store 2 throws; the outer catch logs
    // whatever is thrown last.
    try
    {
      Logger.warn("[MDS] about to delete header and message stores");
      try
      {
      RecordStore.deleteStore(2, this.accountId);
      Logger.warn("[MDS] deleted header store");
      }
      finally
      {
      // delete the message store even if deleting the header store failed
      RecordStore.deleteStore(3, this.accountId);
      Logger.warn("[MDS] deleted message store");
      }
    } catch (Exception e)
    {
      e.printStackTrace();
      Logger.trace("[MDS] FAILED to delete a record store", e);
    }
	}

	/**
	 * Remove all saved message stores
	 */
	final Result finishClear()
	{
		Logger.warn("MDS.deleteDataStore");
		this.deleteMessageStores();
		// Unlike refresh, the folder map and store 1 are removed too, so with loaded false the
		// next markLoaded creates the four default folders again.
		this.folders.clear();
		RecordStore.deleteStore(1, this.accountId);
		this.loaded = false;
		return Result.OK;
	}

	/**
	 * Not implemented; returns null.
	 */
	public Result getStatus()
	{
		Logger.debug("TODO [MDS.checkForUpdatesRequested]");
		return null;
	}

	/**
	 * Not implemented; returns null.
	 */
	public Result updateFolder()
	{
		Logger.debug("TODO [MDS.updateFolder]");
		return null;
	}

	/**
	 * Applies an incoming update to a stored mail. Only a change in read state is taken over: the
	 * header, the folder's unread count and the account's sync pair follow it, and the body record
	 * is merged with the new data and rewritten. newKey always gets the same key, and newValue
	 * always gets a change, which stays empty when nothing differed.
	 */
	public Result updateItem(NativeId itemRequest,
								ItemKey key,
								SyncEntry newData,
								ItemKey[] newKey,
								ItemValue[] newValue)
	{
    // get the folder id, if specified
	  FolderKey folderKey = (FolderKey)itemRequest;
    int folderId = folderKey.id;
    int nativeId = ((TransferSession)key).getNativeId();
		Logger.notice("[MDS.updateItem] folder = " + 
							  folderId +	" native id " + nativeId + " item data ");
    Logger.warn("UPDATE UPDATE UPDATE");
    newKey[0] = key;
    // The incoming entry is wrapped so its changed flag and read state can be checked.
    DeviceHolder mail = new DeviceHolder(newData);
    MailRecord q = this.getHeaderById(nativeId);
    // The folder is looked up by the request's folder id, and its unread count is changed to
    // match.
    Folder folder = (Folder)this.folders.get(folderId);
    this.findMapItem(key);
    PropertyChange itemData = new PropertyChange();
    boolean changed = false;
    // only the read state is taken over
    if (mail.isChanged() && (mail.isUnread() != q.unread))
    {
      itemData.setUnread(mail.isUnread());
      q.unread = mail.isUnread();
      
      if(q.unread)
      {
        folder.incrementUnread();
        this.account.addSyncPair(folderId, nativeId);
      }
      else
      {
        folder.decrementUnread();
        this.account.removeSyncPair(folderId, nativeId);
      }
      this.saveFolder(folder);
      changed = true;
    }
    
    if(changed)
    {
		  try
		  {
        // The stored body is read again so that setAll can merge the new data into it before
        // writing.
        DeviceHolder m = (DeviceHolder)RecordStore.read(3, 
                                                        this.accountId, q.messageId);
        m.setAll(mail);
        if(!this.storeHeaderData(q, m))
        {
          UiFacade.notifyHandler(8192, "Minnet börjar ta slut. Du bör radera några meddelanden.");
          return Result.FAILURE;
        }
        // Written after the body; a failed body write returns FAILURE and leaves the header as
        // stored, although the folder counts above have already been saved.
        this.writeHeaderRecord(q);
        notifyHeaderChanged(this.account, q);
		  }
		  catch(Exception e)
		  {
			  Logger.debug("Received UPDATE failed persisting",e);
        return Result.FAILURE;
		  }
    }
    newValue[0] = itemData;
    return Result.OK;
	}

	/**
	 * Same work as the five-argument updateItem.
	 */
	public Result processItemWithEntries(NativeId itemRequest,
								ItemKey item,
								SyncEntry modifiedEntry,
								ItemKey[] newKey,
								ItemValue newValue[])
	{
		// call upon the same method that does the grunt work
		return this.updateItem(itemRequest, item, modifiedEntry, newKey, newValue);
	}
	
  /**
   * Returns null when the header has no sync map item, since the slot starts out empty.
   */
  public synchronized PendingChange getSyncItem(MailRecord header)
  {
    TransferSession id = header.getItemKey(); 
    PendingChange[] map = new PendingChange[1];
    getMapItemByIdentifier(id,map);
    return map[0];
  }

  
	/**
	 * Passes the header's folder id and item key to the shared change notifier, with true as the
	 * last argument.
	 */
	private static void notifyHeaderChanged(Account a, MailRecord h)
	{
		
    ChangeNotifier.getInstance().dataChanged(a, h.folderId, h.getItemKey(), true);
	}

	/**
	 * Only the folder id is taken from the header; type 101 and zeros for direction, priority and
	 * flags are fixed.
	 */
	public static DeviceHolder createMailFromHeader(MailRecord m)
	{
		ItemInfo data = new ItemInfo();
		data.setStatus(m.folderId);
		data.setType((short) 101);
		data.setDirection((short) 0);
		data.setPriority((short) 0);
		data.setFlags(0);
    return new DeviceHolder(data);
	}
	
	/**
	 * Creates an outgoing mail object from caller provided info
	 * for purpose of sending
	 */
	public static DeviceHolder buildMail(MailRecord h, String subject, String sender, String to,
												 String cc, String bcc, String replyToAddress, String body, ObjectSet attList)
	{
		// Starts from a mail that carries only the header's folder and the fixed type.
		DeviceHolder m = MailDataStore.createMailFromHeader(h);
		m.setSubject(subject);
    // A conversationId of -1 leaves conversation and folder flag unset.
    if (h.conversationId != -1)
    {
      m.setConversation(h.conversationId);
      m.setFolderFlag(3);
    }
		
		MailAddress recip = new MailAddress();
    recip.setAddress(sender);
	  m.setFrom(recip);


		// set recipient addresses
		MailDataStore.addRecipients(m, to, 0);
		// Address types 0, 1 and 2 are To, Cc and Bcc, the same types isBlocked reads for To and
		// Cc.
		MailDataStore.addRecipients(m, cc, 1);
		MailDataStore.addRecipients(m, bcc, 2);

		m.setDate(h.sendDate);
		m.setOutbound(true);

    m.setBody(body);
    // A configured reply-to address is set on the mail.
    if(replyToAddress != null && replyToAddress.length() > 0)
    {
      MailAddress replyTo = new MailAddress(1, replyToAddress, "", 1);
      Logger.notice("Setting Reply-to address:" + replyTo);
      m.setReplyTo(replyTo);
    }
    
    if (attList != null) {
      m.setAttachments(attList);
    }
		
		return(m);
	}

	/**
	 * See if email address is valid (or valid list) to be
	 * used as mail send recipients 
	 */
	public static boolean isValidAddressList(String addresses)
	{
		// nothing entered is OK (field no longer mandatory)
		if(addresses.length() == 0)
			return true;
		
		// hit records whether any non-blank token was seen, so a string of separators only, such
		// as " ; ,", gives false, while the empty string gives true.
		boolean hit = false;
		// Semicolon, comma and space all split addresses; every non-blank token must pass the
		// email check.
		AddressTokenizer parse = new AddressTokenizer(addresses, ";, ");
		while(parse.hasMoreTokens())
		{
			String s = parse.nextToken().trim();
			if(s.length() != 0)
			{
				hit = true;
				if(!Validator.isValidEmail(s))
					return false;
			}
		}

		return hit;
	}
	
	/**
	 * Sets addresses parsed from list of separated addresses
	 * into the target message object.
	 */
	private static void addRecipients(DeviceHolder msg, String addresses, int addressType)
	{
		// Null or empty input adds nothing; blank tokens between separators are skipped, so ", ;"
		// adds no address.
		if(addresses == null || addresses.length() == 0)
			return;
		
		AddressTokenizer parse=new AddressTokenizer(addresses, ";, ");
		while(parse.hasMoreTokens())
		{
			MailAddress a = new MailAddress();
			a.setAddress(parse.nextToken().trim());
			if (a.getAddress().length() != 0)
        msg.addAddress(addressType, a);
		}
	}  
  
	/**
	 * notificationCode is compared with this store's account id; notices for other accounts are
	 * ignored.
	 */
	public void onTransferEvent(Result resultCode, 
			  int notificationCode, 
        TransferSession sessionInfo, 
        int sequence,
        int chunkNum) {
    
    // only notifications for this account
    if (notificationCode != this.accountId) 
    {
      return;
    }
    Logger.notice("SD[MDS] DataTransferNotification");
    // Only a FAILURE result goes on to move the mail back to drafts; other results only log.
    if (resultCode != Result.OK && resultCode != Result.PENDING
        && resultCode != Result.IN_PROGRESS && resultCode == Result.FAILURE) 
    {
      // try to recover message from failed upload
      // return to drafts
      PendingChange map = this.findMapItem(sessionInfo);
      // Without a sync map item for the session, there is nothing to recover.
      if (map == null) 
      {
        Logger.debug("Message not found for chunkUploadFailed");
        return;
      }
      MailRecord h = this.headerFromSyncItem(map);

      // The move runs under the store's lock so that the copy and the delete happen together.
      synchronized(this) 
      {
        try 
        {
          Logger.notice("Moving mail with failed upload to drafts");
          DeviceHolder m = this.fetchMail(h.messageId, h.folderId);
          if (m == null) 
          {
            Logger.trace("Moving mail with failed upload to drafts failed due to mail not found");
            return;
          }
          m.put(1051673, new Integer(4));
          // The old header id and folder are kept before the header is changed, so the outbox
          // record can still be found and deleted after the copy is saved.
          int oldHeaderId = h.headerId; 
          short oldFolder = h.folderId;
          h.folderId = 4;
          m.setOutbound(true);
          
          h.unread = true;
          
          // saveNewMail stamps the current time and the account's sender address on the copy;
          // notifyList false keeps the old item's sync map entry.
          if(this.saveNewMail(h, m))
          {
            Logger.warn("New mail saved in drafts");
            // Delete the original mail.
            this.deleteMailLocal(oldFolder, oldHeaderId, false, false);
  
            Logger.warn("Old mail deleted from outbox");
            
            Logger.notice("Moving to drafts done");
          } 
          else
          {
            Logger.trace("Attachment chunk upload failed, moving message back to drafts failed");
            return;
          }
        }
        catch (Exception e)
        {
          Logger.trace("Attachment chunk upload failed, moving message back to drafts failed", e);
        }
      }
    }      
  }
  
  /**
   * Falls back to the context's account while markLoaded has not run yet.
   */
  public Account getAccount()
  {
    return this.account != null ? this.account : this.context.getAccount();
  }

  /**
   * Puts the mail in the outbox, which queues it for sending; a stored draft it was edited from is removed.
   */
  public synchronized boolean sendMessage(MailRecord draft, DeviceHolder mail)
  {
    short folder = draft.folderId;
    // The folder id is set to 2 for the call so saveNewMail takes the outbox path, and put back
    // right after so that deleteMail removes the draft from its own folder.
    draft.folderId = 2;
    boolean queued = this.saveNewMail(draft, mail);
    draft.folderId = folder;
    // Only a stored draft (folder 4 with a real header id) is deleted, and only after the mail was
    // queued.
    if (queued && folder == 4 && draft.headerId != -1)
      this.deleteMail(draft);
    return queued;
  }

  /**
   * Writes the header of a draft back, as long as the draft is still in its folder.
   */
  public synchronized void updateDraftStatus(MailRecord draft)
  {
    // A header id no longer listed in the folder means the draft was removed, so nothing is
    // written.
    Folder f = (Folder) folders.get(draft.folderId);
    if (f != null && f.indexOf(draft.headerId) != -1)
      this.writeHeaderRecord(draft);
  }

  /**
   * addFolder adds one sync map item per folder, so those are subtracted. Example: 10 map items
   * and 4 folders give 6. The call also replaces the folder map with a reordered copy.
   */
  public final int getPendingCountTotal()
  {
    return getMapItemCount() - this.loadFolders(false).size();
  }
	
}
