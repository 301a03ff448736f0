/*
 * Holds the state of one account in a sync client: login data, connection and account status,
 * per-service states keyed by content id, and the sync handlers and data stores built for each
 * service. Connection and status changes go through setConnectionState and setAccountStatus, which
 * log and notify the UI handler. When the link is up (1) and the status is 3, they flush or queue
 * pending transactions, trigger a sync and resume the service handler. initServiceHandler must
 * have run before methods that dereference serviceHandler without a check, and initialize must run
 * once accountId is set, before methods that use dataStores.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Fields are public and set directly by other classes; in this class only active and pushChannel
 * are read and written under the instance lock.
 */
public final class Account {
	public String signature = "";

	public int updateCount = 0;
    /**
     * Maps a content id to the SyncHandler built by ensureDataStore; the presence of a key is what
     * stops ensureDataStore from building a second handler for that id.
     */
    public ConnectorSettings services;
	public int pollInterval;
	public int accountId;
	public int mode;
    public Vector pendingItems;
    public int syncWindow;
    /**
     * Set once initServiceHandler has built and registered serviceHandler, so later calls to it do
     * nothing.
     */
    private boolean initialized = false;
    public SettingsStore serviceHandler = null;
    public int connectionId = -1;
    public String password;
    private boolean active = false;
    /**
     * Built lazily by getPushChannel under the instance lock and registered with the connection
     * manager under channel 254.
     */
    private TransportFactory pushChannel;
    public int lastSyncId = -1;
    public String accountName;
    public String email;
    /**
     * Holds int[2] entries of {synchronizeType, direction}; addSyncPair does not add a pair that
     * is already present.
     */
    public Vector syncPairs;
    public String username;
    /**
     * A task held back until the account reaches status 3 while connected; setAccountStatus then
     * submits it once and clears it.
     */
    public Task pendingRequest = null;
    /**
     * 0 not active, 1 up, 2 down, as documented on setConnectionState; starts at 0.
     */
    public byte connectionState = 0;
    public int retryDelay = 0;
    public byte pendingAction = 0;
    
    public boolean hidden = false;

	boolean pendingRefresh = false;
	public boolean enabled = false;
    public String language = "";
    public boolean locked = false;
    public RequestTarget address;
    public ConnectorSettings accountSettings;
    public String description = "";
    public long timestamp = 0L;
    public SyncDataStore dataStores;
    /**
     * Status code whose values 0 to 7 are named in the log text of setConnectionState; starts at
     * 1.
     */
    public byte accountStatus = 1;
    /**
     * The status held before the latest setAccountStatus call, used to suppress a repeated event
     * when the status goes 4, then 8, then back to 4.
     */
    private byte previousStatus = 1;
	public boolean savePassword = false;
    /**
     * Current refresh task; replaced by resetRefreshTask, and cancelled and cleared when the
     * calendar state is set to 0.
     */
    TimerTask refreshTask;
	public int retries = 0;

    /** Creates a new account. */
	public Account(String name) {
		accountName = name;
        // accountId starts at -1, and initialize refuses to run until it has been set to something
        // else.
        accountId = -1;
		pollInterval = -1;
		password = "";
		username = "";
		email = "";
        description = "";
        syncPairs = new Vector();
        services = new ConnectorSettings(3);
        accountSettings = new ConnectorSettings(3);
	}


	void resetRefreshTask() {
        // A task that is already scheduled is cancelled before its replacement is made; a
        // cancelled TimerTask cannot be scheduled again, hence a new instance.
        if( refreshTask != null) refreshTask.cancel();
        refreshTask = new CalendarSyncTask(this, 3);
	}

    /** Returns the states of services 261, 256 (mail), 258 and 257 (calendar). */
    public final byte getServiceStates()[] {
    	byte[] result = new byte[4];
    	result[0] = serviceValues.get(261, (byte) -1);
    	result[1] = serviceValues.get(256, (byte) -1);
    	result[2] = serviceValues.get(258, (byte) -1);
    	result[3] = serviceValues.get(257, (byte) -1);
        return result;
    }
    public final void setConnected(boolean flag) {
    	// true maps to state 1 and false to 2; every side effect comes from setConnectionState.
    	if(!flag) {
    		setConnectionState((byte) 2);
    	} else {
    		setConnectionState((byte) 1);
    	}
    }
    /**
     * Marks this account as disconnected and notifies the UI handler.
     */
    public final void disconnect(byte flag) {
        // Returns at once when already down, so the UI event fires only on the first call; the
        // last-connected time is stamped only when leaving state 1. Unlike setConnectionState,
        // this path does no logging, shows no disconnect message and sends no status notification.
        if(connectionState == 2)
            return;
        UiFacade.handler.handleEvent(this, (byte) -1, (byte) -1);
        if (connectionState == 1) {
            QuietState.setLastConnected(System.currentTimeMillis());
        }
        connectionState = 2;
    }
    /**
     * Sets the connection state for this account and notifies the UI of the change.
     * @param newConnectionState 0 (not active), 1 (up) or 2 (down)
     */
    public final void setConnectionState(byte newConnectionState) {
        if (this.connectionState == newConnectionState) {
            return; // NO CHANGE, and so no notification
        }
        byte oldConnectionState = this.connectionState;
        this.connectionState = newConnectionState;
        // Leaving state 1 in either direction records the time the link was last up.
        if (oldConnectionState == 1) {
            QuietState.setLastConnected(System.currentTimeMillis());
        }

        // Logs only on a move into 1 from 2 or 0; the switch just turns accountStatus into a name
        // for the log, so status 3 logs LOGGED_IN.
        if (this.connectionState == 1
        	      && (oldConnectionState == 2 || oldConnectionState == 0)) {
        	String statusName;
        	switch (accountStatus) {
        	case 0:
        		statusName = "UNKNOWN";
        		break;
        	case 1:
        		statusName = "NEW";
        		break;
        	case 2:
        		statusName = "REGISTERED";
        		break;
        	case 3:
        		statusName = "LOGGED_IN";
        		break;
        	case 4:
        		statusName = "REQUIRES_RELOGIN";
        		break;
        	case 5:
        		statusName = "REMOVING";
        		break;
        	case 6:
        		statusName = "EXPIRED";
        		break;
        	case 7:
        		statusName = "RELOGIN_NOT_POSSIBLE";
        		break;
        	default:
        		statusName = "unknown value";
        		break;
        	}
			Logger.info("Endpoint corresponding to account " + accountName 
					+ " is up, account status " + statusName);
        }	else if (this.connectionState == 2 && (oldConnectionState == 1 || oldConnectionState == 0)) {
			Logger.info("Endpoint corresponding to account " + accountName + " is down");
			// Status 6 suppresses the disconnect message; any other status shows the formatted
			// DISCONNECTED error through showMessage with code 4096.
			switch (accountStatus) {
				case 6:
					break;
				default:
					ServiceException dcException = new ServiceException(ErrorCode.DISCONNECTED);
					String dcMessage = ErrorBuilder.format(dcException, null);
					UiFacade.handler.showMessage(4096, dcMessage);
					break;
			}
        }
        // we need to let the UI know of this state change
        UiFacade.notifyHandlerStatus(this, (byte) -1, (byte) -1);

        // The early return already guarantees a change, so the test that matters is entering 1
        // while the status is 3. That flushes the pending log, triggers a sync and resumes
        // serviceHandler, which is dereferenced without a check, so initServiceHandler must have
        // run for a logged-in account.
        if(newConnectionState != oldConnectionState && 
        		newConnectionState == 1 && accountStatus == 3)  {
        	Logger.notice("Sending pending TXs and attachments for " + accountName);
        	PendingTxLog.flush(null, false); 
        	SyncScheduler.triggerSync();
        	serviceHandler.setSuspended(false);
        }
    }
    /**
     * Set the account status for the account. Typically used for sending
     * alert info and error conditions to the UI.
     * @param status the new account status
     */
    public final void setAccountStatus(byte status) {
    	// status 4 and 8 are ignored while the account is active
    	if(isActive() && (status == 4 || status == 8))
    		return;
    	// Because of the early return above, status 4 or 8 on an active account changes nothing,
    	// not even previousStatus. The block below runs only when the value actually changes.
    	byte oldStatus = accountStatus;
		accountStatus = status;
		if (oldStatus != accountStatus) {
			if (accountStatus == 6) {
				// Status 6 deselects the account when it is the selected one, by calling activate
				// with null.
				if (AccountManager.getAccountList().getSelected() == this) {
					AccountManager.getInstance().activate(null, false);
				}
			} else if (accountStatus == 4) {
				// The event is skipped only when previousStatus is 4 and oldStatus is 8. For
				// example, setAccountStatus(8) from 4 leaves previousStatus at 4, so a following
				// setAccountStatus(4) raises no second event.
				if (previousStatus != 4 || oldStatus != 8) {
					UiFacade.handler.handleEvent(this, accountStatus, oldStatus);
				}
			} else if (accountStatus == 7) {
				UiFacade.handler.handleEvent(this, accountStatus, (byte) -1);
			}
			AccountManager.getAccountList().update(this);
			boolean connected = (connectionState == 1);
			// Reaching status 3 while up releases the work waiting on login. The UI is notified,
			// dataStores queues pending transactions, a sync is triggered and the handler resumes.
			// A held pendingRequest is submitted once and cleared, and retries for this accountId
			// are sent.
			if(connected && accountStatus == 3) {
				UiFacade.notifyHandlerStatus(this, accountStatus, oldStatus);
    		    Logger.notice("Sending pending TXs and attachments for " + accountName);
    		    dataStores.queuePendingTx(false);
    		    SyncScheduler.triggerSync();
    		    SettingsStore sh = serviceHandler; 
    		    sh.setSuspended(false);
    		    if (pendingRequest != null) {
    		    	TaskScheduler.getInstance().submit(pendingRequest);
    		    	pendingRequest = null;
    		    }
    		    TaskScheduler.getInstance().sendRetries(accountId);
			}
		}		
		// Unlike the block above, this runs on every call with status 6, even when the status did
		// not change, so the fixed notice, with the account name on its first line, is posted each
		// time.
		if (accountStatus == 6) {
			String resource = accountName 
									 + "\n"
									+ "Abonnemangstiden f\u00f6r kontot har upph\u00f6rt att g\u00e4lla." 
									+ " Kontakta din tj\u00e4nsteleverant\u00f6r f\u00f6r att f\u00f6rnya abonnemanget.";
			UiFacade.notifyHandler(4096, resource);
		}
        // Recorded on every call that passes the early return, including calls that left the
        // status unchanged.
        previousStatus = oldStatus;
	}
    
    /** Returns the display text for a service state. */
    private static String statusText(byte state) {
    	String result = null;
    	// States 0 and 1 have their own text, 2 and 3 share one, and anything else, including -1
    	// for no stored state, falls to the default.
    	switch (state) {
    	case 0:
    		result = "Inaktiverad";
    		break;
    	case 1:
    		result = "Aktiv";
    		break;
    	case 2:
    	case 3:
    		result = "Fel";
    		break;
    	default:
    		result = "Ej tillg\u00e4nglig";
    		break;
    	}
    	return result;
    }

    public void appendServiceInfo(StringBuffer sb, 
    		short service, String title, boolean includeCount) {
        // A newline separates the new entry only from text already in the buffer, so an empty
        // buffer gets no leading newline.
        if(sb.length() > 0)
            sb.append('\n');
        String status = statusText(serviceValues.get(service, (byte)-1));

        sb.append(ErrorBuilder.format("{0}: {1}", new String[]{title, status}));
        // With includeCount, a space and a count follow when a data store exists: for 256 the mail
        // store's pending total, otherwise the store's map item count. dataStores must exist,
        // since it is dereferenced here.
        if (includeCount) {
			AbstractSyncMapStore store = dataStores.getDataStore(service);
			if (store != null) {
				sb.append(' ');
				if (service == 256) {
					sb.append(((MailDataStore)store).getPendingCountTotal());
				} else {
					sb.append(store.getMapItemCount());
				}
			}
        }
    }

    public final void initServiceHandler() {
    	// Guarded by initialized, so the handler is built and registered under channel 255 at most
    	// once. The current address is captured by both the handler and the registration;
    	// setAddress later pushes a new one into serviceHandler.
    	if (!initialized) {
	        serviceHandler = new SettingsStore(this, address);
	        
	        ConnectionManager cm = TaskScheduler.getConnectionManager();
	        serviceHandler.attach((String) null, cm);
	        serviceHandler.account = this;
	        // register the service handler with the connection manager
	        cm.register((byte)accountId, address, 
	       			 (short) 255, serviceHandler);
			initialized = true;
    	}
    }

	private void ensureDataStore(short content) {
		// A handler already stored for this content id ends the call, so the stack is built at
		// most once per id.
		if (services.containsKey(content)) {
			return;
		}
		AbstractSyncMapStore store = dataStores.getDataStore(content);
		Logger.notice("DataStore:" + store);
		ConnectionManager cm = TaskScheduler.getConnectionManager();
		// The same data store is passed for both store arguments of the gateway, which talks
		// through the connection manager at the current address. The handler wraps gateway, store
		// and a data source, and is stored in services.
		DataGateway gw = new DataGateway(cm, address,
				(byte) accountId, content, null, store, store, (short) 0);
		SyncHandler handler = new SyncHandler((short) 0, null, store, gw,
				new DataSource(dataStores, new Provider(), content), true);
		services.put(content, handler);
	}

    public final void setPollingSetting(int i) {
        Integer value = new Integer(i);
        // Compares the new value with what put hands back, and saves the account list only when
        // they differ; storing the same value twice updates the list at most once.
        Integer stored = (Integer)settingValues.put(4097, value);
        if(!value.equals(stored))
            AccountManager.getAccountList().update(this);
    }

	public final void refresh(boolean now) {
		// now runs a CalendarSyncTask built with 4 on its own thread at once; otherwise the task
		// built with 3 is replaced and scheduled with no delay.
		if (now) {
			Validator.startThread(new CalendarSyncTask(this, 4));
		} else {
			resetRefreshTask();
			AccountManager.schedule(refreshTask, 0L);
		}
	}
	

    public final void addSyncPair(int synchronizeType, int direction) {
    	int[] newValue;
    	// A linear scan returns on an exact {type, direction} match, so the handler thread starts
    	// only when a pair is actually added.
    	for(int i=0; i< syncPairs.size(); i++) {
    		int[] tmp = (int[])syncPairs.elementAt(i);
    		if(tmp[0] == synchronizeType && tmp[1] == direction)
    			return;
    	}
    	newValue = new int[2];
    	newValue[0] = synchronizeType;
    	newValue[1] = direction;
    	syncPairs.addElement(newValue);
    	UiFacade.startHandlerThread();
    }
    public final void removeSyncPair(int synchronizeType, int direction) {
    	for(int i=0; i< syncPairs.size(); i++) {
    		int[] tmp = (int[])syncPairs.elementAt(i);
    		if(tmp[0] == synchronizeType && tmp[1] == direction) {
    			syncPairs.removeElementAt(i);
    		}
        }
        // The handler thread starts whether or not a pair matched.
        UiFacade.startHandlerThread();
    }

	public final void activateService(short service, boolean sync) {
        // Does nothing until initServiceHandler has run. Ids 256, 258, 261 and 281 need no setup,
        // 257 first writes its calendar range into its service node, and any other id is logged
        // and left untouched. The state becomes 1 in the handler, and sync commits it.
        if(serviceHandler == null)
            return;
		Logger.info("ACTIVATING service " 
				+ ConnectionManager.describeService(service) 
				+ " for account " + accountId);
    	switch(service) {
    	case 256:
    	case 258:
    	case 261:
    	case 281:
    		break;
    	case 257: {
			AccountStore calendarNode = getService((short) 257);
			int rangeOffset = getPeriodOffset(calendarNode);
			// getPeriodOffset returns the stored value minus one, so writing offset plus one keeps
			// the stored form: a stored 8 reads as 7 and is written back as 8, and with nothing
			// stored, offset 0 is written as 1.
			calendarNode.dispatchChange(0, 
					1, new Integer(rangeOffset+1), false);
			calendarNode.dispatchChange(0, 2,
					DayOptions.DEFAULT, false);
			TimeZone timeZone = Validator.getTimeZone();
			Date[] dates = getDateRange(timeZone, false);
			// Only the end date of the range from getDateRange is written, under key 3.
			calendarNode.dispatchChange(0, 3, dates[1], false);
			break;
		}
    	default:
    		Logger.notice("FAILED Attempting to activate unsupported service content id=" + service + 
    				" supported=[" + 
    				261 + "," + 256 + "]"); 
    		return;
    	}
    	serviceHandler.setServiceValue(service, (byte) 1);
    	if (sync) {
    		serviceHandler.commit();
    	}
	}
	public final void deactivateService(short service, boolean shouldPublish) {
        if(serviceHandler == null)
            return;
    	switch(service) {
    	// For 257 the call returns early when the calendar is not enabled, so disabling it twice
    	// does nothing; other ids get state 0 unconditionally. Pending transactions for the id are
    	// dropped from dataStores after the optional commit.
    	case 257:
    		if(!isCalendarEnabled())
    	        return;
			break;
        default:
			break;
        }
        serviceHandler.setServiceValue(service, (byte) 0);
        if (shouldPublish) {
        	serviceHandler.commit();
        }
        dataStores.removePendingTxFor(service);
    }

    public final void initialize() {
    	Logger.notice("INITIALIZING ACCOUNT, name: \"" + accountName + "\", id: " + accountId);
    		
    	// first make sure we have a valid id
    	if(this.accountId == -1) {
    		Logger.trace("Can't initialize account that doesn't have valid id");
    		return;
    	}
        // create the datastore stack for the mail service (256)
        dataStores = new SyncDataStore(this);
        dataStores.initDataStore((short) 256);
		ensureDataStore((short) 256);
		// init the calendar datastore (257) when the calendar service is enabled
		if (isCalendarEnabled()) {
			dataStores.initDataStore((short) 257);
			Logger.notice("INITIALIZED CALENDAR DATASTORE/SYNCMAP");
			if (services.get(257) == null) {
				ensureDataStore((short) 257);
			}
		}
    }

    public final SyncDataStore getDataStores() {
    	// Returns null before initialize. Otherwise it rebuilds the sync cache when it has not yet
    	// been rebuilt or the mail store is missing, then returns the stores.
    	if(dataStores == null) {
    		Logger.debug("Account hasn't been initialized");
    		return null;
    	}
    	MailDataStore mailStore = dataStores.getMailStore();
    	if(!dataStores.cacheRebuilt || mailStore == null) {
        	dataStores.rebuildSyncCache();
    	}
		return dataStores;
    }
    
    public final void requestRefresh() {
    	// Starts a CalendarSyncTask built with 1 only after initialize has created dataStores;
    	// before that it does nothing.
    	if (dataStores != null) {
    		Validator.startThread(new CalendarSyncTask(this, 1));
    	}
    }
    
    public final boolean equals(Object object) {
		// Equal when it is the same object or another Account with the same accountId; two
		// accounts both still at -1 therefore compare equal.
		if (this != object && !(object instanceof Account && 
		    ((Account)object).accountId == this.accountId)) {
			return false;
		} 
		return true;
    }
    
    /** Get the service node for a specific content (identified by its id). */
    public final AccountStore getService(short content) {
        // Dereferences serviceHandler directly, so it cannot work before initServiceHandler has
        // run.
        return serviceHandler.getStore(content);
    }
    
    /** Returns the service handler of this account. */
    public final SettingsStore getServiceHandler() {
    	return serviceHandler;
    }
    /** Get the services in use for this account. WARNING: not thread safe */
    public final ConnectorSettings getServices() { return services; }
    
    public final SyncHandler getServiceItem(int content) {
    	return (SyncHandler)services.get(content);
    }

    public final Result advertiseServices(ObjectSet adverts) {
        // Advertises 256, 257 and 261 only, each with its stored state or 0 when none is stored;
        // 258 and 281 are not advertised.
        adverts.add(new ServiceEntry((short) 256, serviceValues.get(256, (byte)0)));
        // advertise with availability as set in services
        adverts.add(new ServiceEntry((short) 257, serviceValues.get(257, (byte)0)));
        adverts.add(new ServiceEntry((short) 261, serviceValues.get(261, (byte)0)));
        return Result.OK;
    }
    
    public final byte getServiceState(short service) {
    	// -1 means the id has no stored state; hasService tests for exactly that, and
    	// isServiceEnabled tests for 1.
    	return serviceValues.get(service, (byte) -1);
    }
    public final boolean isServiceEnabled(short service) {
    	if ( getServiceState(service) == 1 ) {
    		return true;
    	}
    	return false;
    }
	public final boolean hasService(short service) {
		if ( getServiceState(service) != -1 ) {
			return true;
		}
		return false;
	}

    public final Result setServiceState(short service, short state) {
    	Logger.info(" SETTING service state of " 
    			+ ConnectionManager.describeService(service) + " from " 
    	        + statusText(getServiceState(service)) + " to " 
    			+ statusText((byte) state));
		AccountList accs = AccountManager.getAccountList();
		byte oldState = getServiceState(service);
		// The value is stored before the switch, so even ids answered with NOT_ALLOWED (258) or
		// NOT_SUPPORTED keep it, though those returns skip the list update and UI notification.
		// Moving 256, 281 or 257 from 0 or -1 to 1 creates its data store; 281 and 257 also get a
		// sync handler, and 257 clears setting 14 first.
		serviceValues.put(service, new Byte((byte)state));
		switch (service) {
		case 261:
			break;
		case 258:
			return Result.NOT_ALLOWED;
		case 256:
			if ((oldState == 0 || oldState == -1) && state == 1) {
				dataStores.initDataStore((short) 256);
			}
			break;
		case 281:
			if ((oldState == 0 || oldState == -1) && state == 1) {
				dataStores.initDataStore((short) 281);
				if (services.get(service) == null) {
					ensureDataStore(service);
				}
				Logger.notice("VVM DataStore Initialized");
			} else {
				Logger.notice("VVM DataStore NOT Initialized " + "old:"
						+ oldState + " new:" + state);
			}
			break;
		case 257:
			if (state == 1
					&& (oldState == 0 || oldState == -1)) {
				AccountManager mgr = AccountManager.getInstance();
				mgr.setSetting(14, null);
				dataStores.initDataStore(service);
				if (services.get(service) == null) {
					ensureDataStore(service);
				}
				} else if (state == 0) {
		    		if(refreshTask != null) {
		    		    refreshTask.cancel();
		    		}
		    		refreshTask = null; 
		    		dataStores.deleteDataStore((short) 257);
		    		services.remove(257);
		    	}
			break;
		default: 
			Logger.trace("Trying to set service state for UNSUPPORTED service "
					+ ConnectionManager.describeService(service));
			return Result.NOT_SUPPORTED;
		}
		
        accs.update(this);        
        UiFacade.notifyHandlerStatus(this, (byte) -1, (byte) -1);
        // Setting 14 is an int[] whose index 1 holds another account's id. When this calendar is
        // set to 0 and that id is not -1, index 0 becomes -1, the setting is saved, and the
        // calendar is activated and committed on that account. If no such account exists, the
        // setting is cleared.
        if(service == 257) {
        	int[] redirectSettings;
        	AccountManager am; 
		    switch(state) {
		    case 0:
	    		am = AccountManager.getInstance();
		        redirectSettings = 
	    			(int[])am.getSetting(14);
		        if(redirectSettings != null && redirectSettings[1] != -1) {
		        	redirectSettings[0] = -1;
		        	am.setSetting(14, redirectSettings);
		        	Account a = accs.findAccount(redirectSettings[1]);
		        	if(a != null) {
		        		a.activateService((short) 257, true);
		        	} else {	// account that calendar belongs to does not exist
		        		am.setSetting(14, null);
		        	}
		        }	    		
		    	break;
		    default:
		    	break;
	    	}	
        }
        return Result.OK;
    }
    
	/**
	 * Content id to state byte, read with -1 as the default so that absent ids can be told apart;
	 * processServiceAdvertisement compares its size to detect new ids.
	 */
	protected ConnectorSettings serviceValues = 
        	new ConnectorSettings(5);
	/**
	 * Holds the polling value under 4097 and record-store handles keyed by a setting's key;
	 * loadSettings looks handles up by service id.
	 */
	protected ConnectorSettings settingValues = 
        	new ConnectorSettings(5);
    
    public final void clearServiceStates(ObjectSet map) {
    	// Sets every id in the set to 0, adding ids not yet present. It bypasses setServiceState,
    	// so no data store changes and nobody is notified.
    	for(ElementArray e = map.copyElements(); e.hasNext(); ) {
    		serviceValues.put(((Short)e.next()).shortValue(), 
    				          new Byte((byte)0));
    	}
    }

	public final Result processServiceAdvertisement(ObjectSet contentMap) {
		Logger.notice("Z7ServiceSetupHandler.processServiceAdvertisement "
				+ contentMap);
		byte tmp;
		ElementArray i2;
		ServiceEntry entry; // current service entry
		
        // produce a notification if a *new* service has been added
		i2 = contentMap.copyElements();
		// The account list is updated and the UI notified only when the number of stored ids
		// grows or the calendar is switched on; setServiceState saves and shows any changed value.
		int prevSize = serviceValues.size();
		while (i2.hasNext()) {
			entry = (ServiceEntry) i2.next();
			tmp = entry.getValue();
			// -1 means no value was advertised. For an id not known yet, 256 and 257 then default to
			// 0 and 261 to 1; a known id keeps its state, and any other id advertised as -1 is not stored.
			if (tmp == -1 && getServiceState(entry.getId()) == -1) {
				// Make mail and calendar disabled by default when they have been
				// advertised for the first time.
				if (entry.getId() == 256
						|| entry.getId() == 257) {
					tmp = 0;
				} else if (entry.getId() == 261) {
					tmp = 1;
				}
			}
			// setServiceState is called only when the value differs, so a repeated advertisement
			// causes no store creation. For example, a first advertisement of 256 and 261 both
			// with -1 stores 0 and 1, the size grows by two, and the list is updated once at the
			// end.
			if (tmp != -1) {
				// store the new service value
				if (tmp != getServiceState(entry.getId()) && setServiceState(entry.getId(), tmp) == Result.OK
						&& entry.getId() == 257 && tmp == 1)
					prevSize = -1;
		    	if(entry.getId() == 257)
		    		getService((short) 257);
			}
		}
		if (prevSize != serviceValues.size()) {
			AccountManager.getAccountList().update(this);
			UiFacade.showCertificateDismissed( null );
		}
		return Result.OK;
	}

    public final Result getResult() {
        return Result.OK;
    }
    
	public final String getLocalizedCommand( String command ) {
		if ( null == command ) {
			return null;
		}
		
		String localizedString = null;
		// Only two command names are recognised; each looks up a resource key for the account's
		// language, falling back to a built-in string, and any other command yields null.
		if ( command.equals( "commandCompose" ) ) {
			localizedString = ResourceStrings.lookupOrDefault("menu.compose", language, null);
			if ( null == localizedString ) {
				localizedString = "Skriv nytt";
			}
		} else if ( command.equals( "commandMarkUnread" ) ) {
			localizedString = ResourceStrings.lookupOrDefault("menu.mark_unread", language, null);
			if ( null == localizedString ) {
				localizedString = "Markera som ol\u00e4st";
			}			
		}
		return localizedString;
	}

    public synchronized final TransportFactory getPushChannel() {
    	// The method is synchronized, so concurrent callers build and register at most one
    	// channel. The account id is cast to a byte, keeping only its low 8 bits.
    	if (this.pushChannel == null) {
    		ConnectionManager cm = TaskScheduler.getConnectionManager();
    		this.pushChannel = new TransportFactory(cm, (byte)accountId, address);
    		cm.register((byte)accountId, address, (short) 254, this.pushChannel);
    	}
    	return this.pushChannel;
    }

    /**
     * @return true if the Account is marked as active.
     */
	public synchronized final boolean isActive() {
		// While this is true, setAccountStatus ignores statuses 4 and 8.
		return active;
	}
	/**
	 * Mark the Account as active (see the getter documentation).
	 * @param value reflects the value of isActive().
	 */
	public synchronized final void setActive(boolean value) {
		this.active  = value;
	}

	/**
	 * @return the boolean setting stored by the service handler, false if
	 * there is no handler or no value.
	 */
	public final boolean isSettingEnabled() {
		if (serviceHandler == null) {
			return false;
		}
		Boolean value = (Boolean)serviceHandler.getValue((short)0, 0, 0);

		if (value != null) {
			return value.booleanValue();
		} else {
			return false;
		}
	}

	public final boolean setExclusive(boolean newValue, boolean oldValue) {
		// Acts only on a change. Turning it on submits a logout for each other account in the
		// list, compared through equals (by accountId), then posts a notice with code 512; turning
		// it off posts a different notice. Returns whether anything was done.
		if (newValue != oldValue) {
			if (newValue) {
				Logger.notice("Exclusive account enabled, deleting other accounts");
				// We know it is a new value, now delete everyone else.
				AccountList list = AccountManager.getAccountList();
				ObjectSet accList = list.getAccounts();
				for (int i = 0; i < accList.size(); i++) {
					Account account = (Account)accList.get(i);
					
					if ( !this.equals(account) ) {
						TaskScheduler.submitLogout(account);
					}
				}
				// generate the help text
				UiFacade.notifyHandler(512, "Din administrat\u00f6r har tagit bort alla andra konton.");
			} else {
				Logger.notice("Exclusive account disabled, extra accounts enabled");
				UiFacade.notifyHandler(512, "Din administrat\u00f6r till\u00e5ter nu att du l\u00e4gger till fler konton.");
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param timeZone the time zone of the current time
	 * @param defaultRange true to use the default range of 0 days back and 14 days ahead
	 * @return an array of the start and end date respectively.
	 */
	public final static Date[] getDateRange(TimeZone timeZone, boolean defaultRange) {
		// Both dates are whole-day offsets, in milliseconds, from the truncated current day. With
		// defaultRange they are today and today plus 14 days, that is 14 * 86,400,000 ms.
		// Otherwise the back offset comes from getPeriodOffset and the forward offset from key (0,
		// -2) of the first account's calendar node, defaulting to 14.
		Calendar future = Calendar.getInstance(timeZone);
		Validator.truncateToDay(future);
		long now = future.getTime().getTime();
		long pastOffset = 0;
		long futureOffset = 14;
		if (!defaultRange) {
			AccountStore cal = Account.findCalendarService();
			pastOffset = Account.getPeriodOffset(cal);
			if ( cal == null ) {
				cal = Account.findCalendarService();
			}
			Object value = null; 
			if ( cal != null ) {
				value = cal.lookup(0, -2);
			}
			if ( value != null ) {
				futureOffset = ((Integer)value).intValue();
			} else {
				futureOffset = 14;
			}
		}
		Date[] dates = new Date[2];
		// pastOffset and futureOffset are longs, so each product is computed in long, and large
		// day counts do not overflow int.
		dates[0] = new Date(now - pastOffset * 24*60*60*1000);
		dates[1] = new Date(now + futureOffset * 24*60*60*1000);
		return dates;
	}

	private static int getPeriodOffset(AccountStore calendar) {
		// Falls back to the first account's calendar node when none is passed; with no node, or no
		// stored value, the offset is 0.
		if (calendar == null) {
			calendar = Account.findCalendarService();
		}
		Object value = null; 
		if (calendar != null) {
			value = calendar.lookup(0, 1);
		}
		if (value != null) {
			// the stored value is the offset plus one
			return ((Integer)value).intValue() - 1;
		}
		return 0;
	}

	private static AccountStore findCalendarService() {
		// Reads the first account in the list, not this one, so every account computes the same
		// calendar range.
		Account account = AccountManager.getAccountList().getFirst();
		if (account != null) {
			return account.getService((short) 257);
		}
		return null;
	}

	public final boolean isCalendarEnabled() {
		// True only when 257 has state 1 and, if an account list exists, this account's id is
		// still in it; an account missing from the list reads as disabled.
		if (serviceValues.get(257, (byte) -1)
				!= 1) {
			return false;
		}
		AccountList accs = AccountManager.getAccountList();
		if (accs != null) {
			if (accs.findAccount(accountId) == null) {
				return false;
			}
		}
		return true;
	}
	public static void enableCalendar(Account account, boolean isSettingEnabled) {
		// Only disables: it turns the calendar off and commits when the calendar is on but the
		// setting is false, and never turns it on.
		if (account.isCalendarEnabled() && !isSettingEnabled) {
			account.deactivateService((short) 257, true);
		}
	}

	public final void setSetting(int key, int value) {
		accountSettings.put(key, new Integer(value));
	}

    public final void setAddress(RequestTarget addr) {
		// Ignores null. The new address goes to the service handler if it is built, to the push
		// channel, which getPushChannel creates and registers if absent, and to the gateway of
		// each sync handler in services that has a transport.
		if (addr == null) {
			Logger.warn("trying to update with null address");
			return;
		}
        Logger.notice("Updating " + accountName + " address to:" + addr); 
		this.address = addr;
		if( serviceHandler != null )	serviceHandler.address = addr;
		TransportFactory pc = getPushChannel();
		if( pc != null )	pc.setAddress(addr);
		
        if(services != null) {
        	int[] keys = services.keys();
        	if(keys != null) {
        		for(int i = keys.length - 1; i >= 0; i--) {
        			SyncHandler handler = (SyncHandler) services.get(keys[i]);
                	if (handler != null && handler.getTransport() != null) {
                		((DataGateway) handler.getTransport()).setAddress(addr);
                	}
        		}
        	}
        }
	}


    public boolean syncing = false;
    public boolean refreshing = false;
    /** Stored with the account and sent with its login. */
    public boolean dirty = false;
    /** The connector type (connector key 50). */
    public int accountType;
    /** True while a login for this account runs. */
    public boolean loggingIn = false;

    /** The phone's contact store (JSR-75 PIM), shared by all accounts. */
    public final PimContactStore getContactStore() {
        return AccountManager.getPlatform().getContactStore();
    }

    /** 1 while the account syncs, else 0. */
    public final int getSyncState() {
        // Reads syncing, which this class does not set itself.
        return syncing ? 1 : 0;
    }

    /** Resumes the service once the device identity is confirmed: pending changes go out and a sync starts. */
    public final void resumeService() {
        // Unlike the path in setConnectionState, this checks neither the connection nor the
        // status, and does not resume serviceHandler.
        PendingTxLog.flush(null, false);
        SyncScheduler.triggerSync();
    }
	public final int getPollingSetting() {
		// Returns -1 when setPollingSetting has never stored a value.
		int value = settingValues.getInt(4097, -1);
		return value;
	}

	public final AccountSetting loadSettings(short service) {
		AccountSetting setting = null;
		// The stored handle is looked up by service id, -1 when absent, and any exception from the
		// read is treated as no stored settings. A missing setting is created fresh for 256 and
		// 257 only; other ids return null. A new object is not saved here; saveSettings does that.
		int handle = settingValues.getInt(service, -1);
		try {
			setting = (AccountSetting) RecordStore.read(8, 0, handle);
		} catch (Exception e) {
			Logger.notice("No settings found in persistence, creating new");
		}
		if (setting == null) {
			switch (service) {
			case 256:
				setting = new ServerSettings(this);
				break;
			case 257:
				setting = new DayOptions(this);
				break;
			}
		}
		return setting;
	}

	public final void saveSettings(AccountSetting setting) {
		try {
			int oldHandle = settingValues.getInt(setting.getKey(), -1);
			// The write returns the handle the record now lives under. Only when it differs from
			// the old one, for example -1 on a first save, is it stored under the setting's key
			// and the account list saved. Exceptions are printed and swallowed, leaving the old
			// handle in place.
			int newHandle = RecordStore.write(8, 0, oldHandle, setting);
			if (oldHandle != newHandle) {
				settingValues.put(setting.getKey(), new Integer(newHandle));
				AccountManager.getAccountList().update(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean hasExtraFeature(String feature, short content) {
		Logger.error("Checking extra feature '" + feature + "' availability for content "
				+ 256);
		// Both feature lists are read from content 256 through serviceHandler, key 17 for the
		// client and key 16 for the server; when either is missing the result is false.
		ObjectSet clientFeats = (ObjectSet) serviceHandler.getValue(
				(short) 256, 0, 17);
		ObjectSet serverFeats = (ObjectSet) serviceHandler.getValue(
				(short) 256, 0, 16);
		if (clientFeats != null && serverFeats != null) {
			ElementArray clientFeatures = clientFeats.copyElements();
			ElementArray serverFeatures = serverFeats.copyElements();
			// Scans the client list until the feature is found, then scans the server list for it;
			// true only when both lists contain it.
			do {
				if (!clientFeatures.hasNext()) {
					break;
				}
				if (clientFeatures.next().equals(feature)) {
					Logger.error(" ...supported by client");
					while (serverFeatures.hasNext()) {
						if (serverFeatures.next().equals(feature)) {
							Logger.error(" ...supported by connector -> OK");
							return true;
						}
					}
					Logger.error(" ...not supported by connector");
					return false;
				}
			} while (true);
			Logger.error(" ...not supported by client");
		}
		Logger.error(" ...not supported");
		return false;
	}
}
