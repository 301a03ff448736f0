/*
 * Keeps one account's calendar appointments as records in store 13 and keeps a time index,
 * CalendarIndex, as record 1 of store 12. Sync callbacks (addItem, updateItem, deleteItem,
 * getItem) and local edits (addAppt, updateAppt, removeAppt, processResponse) change the record
 * and the index under one static lock, commit the index, then withdraw or re-add reminders in
 * PendingStore. Recurring series are expanded by expandRecurring into per-occurrence digests
 * limited to the window from Account.getDateRange; purgeOldAppts and expandIndex later trim or
 * extend that window. The queries getAppts, getBusyDays and hasConflict read the index and then
 * fetch the records it names. load must run before any method that touches calendarIndex, because
 * that field stays null until then.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class CalendarStore extends AbstractSyncMapStore {
    /**
     * Static, so every CalendarStore instance, and any code that takes it through getLock,
     * serializes on this one monitor. All reads and writes of calendarIndex and of stores 12 and
     * 13 here run inside it. Java monitors are reentrant, so methods that already hold it can
     * still call getAppt, commitIndex or load.
     */
    private static final Object lock = new Object();
    /**
     * Null until load assigns it. After each change it is written back whole by commitIndex, so
     * the in-memory object and record 1 of store 12 are meant to match once a locked block ends.
     */
    private CalendarIndex calendarIndex;
    /**
     * Reassigned from the context on every call to load, even when the store is already loaded.
     * Gives the account id passed to PendingStore and the service item used in purgeOldAppts.
     */
    private Account account;

    /**
     * The 257 passed to the superclass is the same value used as the short type in every
     * ContactKey this class builds.
     */
    CalendarStore(SyncDataStore store) {
        super(store, 257);
    }

    /**
     * Chooses one of three ways to get calendarIndex: create and commit a new one when store 12 is
     * empty, use an uncommitted empty one while the AccountManager awaits a refresh, or read
     * record 1. It always returns OK, even when the read or create fails.
     */
    public final Result load() {
        synchronized (lock) {
            account = context.getAccount();
            if (!loaded) {
                // An empty index store means nothing was ever committed, so a fresh index is
                // created and written at once. The next load then takes the read path instead of
                // this one.
                if (RecordStore.getStore(12, accountId).isEmpty()) {
                    try {
                        calendarIndex = new CalendarIndex();
                        commitIndex();
                    } catch (Exception exception) {
                        Logger.error("Cal: Index Store creation failed.", exception);
                    }
                } else if (AccountManager.getInstance().isAwaitingRefresh()) {
                    // This empty index is not committed, so the stored index stays as it is. A
                    // later load after finishClear can read it again.
                    calendarIndex = new CalendarIndex();
                    Logger.error("Cal is temporarily using empty indices while waiting for all accounts to be refreshed due to upgrade");
                } else {
                    try {
                        calendarIndex = (CalendarIndex) RecordStore.read(12, accountId, 1);
                    } catch (StaleDataException staleException) {
                        calendarIndex = new CalendarIndex();
                        Account calendarAccount = AccountManager.getAccountList().getCalendarAccount();
                        if (calendarAccount != null) {
                            Logger.warn("Cal: " + staleException.getMessage());
                            TaskScheduler.submitRefreshData(calendarAccount, null);
                        }
                        Logger.error("Cal is temporarily using empty indices while waiting for calendar account to be refreshed due to upgrade");
                    } catch (Exception exception) {
                        // On any other read failure calendarIndex keeps whatever value it had
                        // before this call.
                        Logger.error("Cal: Could not retrieve indexing data.", exception);
                    }
                }
                // Set on every path, including failures. load therefore does not retry until
                // finishClear clears the flag.
                loaded = true;
            }
        }
        return Result.OK;
    }

    /** The store is loaded when the account registers it. */
    void markLoaded() {
        load();
    }

    /**
     * Write failures are only logged and never reach the caller. A failed commit leaves the stored
     * index behind the in-memory one until the next successful commit.
     */
    private void commitIndex() {
        synchronized (lock) {
            try {
                RecordStore.write(12, accountId, 1, calendarIndex);
            } catch (Exception exception) {
                Logger.error("IndexStore commit failed.", exception);
            }
        }
    }

    /**
     * Stores the entry as a new record and reports its key and a current timestamp through the
     * one-element arrays key and value. FAILURE is returned on low storage or when storeNewAppt
     * returns a negative id. In both cases the arrays are left untouched.
     */
    public final Result addItem(NativeId request, SyncEntry entry, ItemKey key[],
            ItemValue value[]) {
        Message message = new Message(entry);

        if (isLowStorage())
            return Result.FAILURE;

        int id;
        if ((id = storeNewAppt(message)) < 0)
            return Result.FAILURE;

        // The key carries the new record id as an Integer, the stored count from getStoredCount,
        // and type 257.
        key[0] = new ContactKey(new Integer(id), getStoredCount(), (short) 257);
        value[0] = new TimeStamp(System.currentTimeMillis());
        return Result.OK;
    }

    public final Result deleteItem(NativeId request, ItemKey key) {
        // Assumes the sync engine passes a ContactKey; any other key type throws
        // ClassCastException here.
        int id = ((ContactKey) key).getNativeId();
        return deleteFromIndexAndStorage(id);
    }

    /**
     * Reports true when any digest of the message overlaps an indexed digest belonging to a
     * different appointment. Appointments are told apart by the bytes at 1055763, so an
     * appointment never conflicts with its own stored copy. The loops compare every new digest
     * with every index entry, so the cost grows with their product.
     */
    public final boolean hasConflict(Message message) {
        synchronized (lock) {
            int length = calendarIndex.items.size();
            if (length == 0)
                return false;
            // The id -1 is a placeholder, because the message is not stored. For a recurring
            // message the digests cover only occurrences inside the current date window.
            Vector vector = fillDigest(message, -1);
            int newLength = vector.size();
            for (int index = 0; index < newLength; index++) {
                EventDigest item1 = (EventDigest) vector.elementAt(index);
                for (int index2 = 0; index2 < length; index2++) {
                    EventDigest item2 = (EventDigest) calendarIndex.items.elementAt(index2);
                    // Half-open overlap test. For example, [10,11) and [11,12) share only the end
                    // point and do not overlap, while [10,12) and [11,13) do.
                    if (item1.start < item2.end && item2.start < item1.end) {
                        Message message1 = getAppt(item2.nativeId);
                        // An index entry whose record cannot be read is skipped.
                        if (message1 != null && !Validator.bytesEqual(message.getBytes(1055763), message1.getBytes(1055763)))
                            return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Replaces stored record id with the entry. The index is rebuilt only when needed, and
     * reminders are withdrawn and then re-sent from the new digests. Any exception, including a
     * missing stored record, is logged and turned into FAILURE.
     */
    public final Result updateItem(NativeId request, ItemKey key, SyncEntry entry, ItemKey outKey[],
            ItemValue outValue[]) {

        int id;
        Message message;
        try {
            if (isLowStorage())
                return Result.FAILURE;

            id = ((ContactKey) key).getNativeId();

            message = new Message(entry);
            Logger.trace((new StringBuffer()).append("Updating >").append(message.getString(1055745, null)).toString());

            synchronized (lock) {
                // If the record cannot be read, getAppt returns null and the containsKey call
                // below throws. The catch then returns FAILURE.
                Message message1 = getAppt(id);
                // Reminders are withdrawn with the old digests while those are still in the index.
                // Once the index is rebuilt, the old occurrence times can no longer be found.
                withdrawReminders(id, CalendarIndex.get(calendarIndex, id));
                // flag is the stored item's recurring state. A stored series is always re-indexed,
                // and comparing flag with the new message's state catches a change between a
                // one-off and a series.
                boolean flag = message1.containsKey(1055769);

                // recurring appointments are always re-indexed
                if (!sameContent(message1, message) || flag || flag != message.containsKey(1055769)) {
                    CalendarIndex.removeDigests(calendarIndex, id);
                    CalendarIndex.addDigests(calendarIndex, message.containsKey(1055769), id, fillDigest(message, id));
                    commitIndex();
                }

                // The record is written after the index is committed, inside the same lock, so
                // readers holding the lock never see the new index paired with the old record.
                storeAppt(id, message);
                sendReminders(id, message, CalendarIndex.get(calendarIndex, id));
            }

            outKey[0] = key;
            outValue[0] = new TimeStamp(System.currentTimeMillis());

            return Result.OK;

        } catch (Exception exception) {
            Logger.error("Appt Update Failed", exception);

        }
        return Result.FAILURE;
    }

    /**
     * Two messages count as the same content only when the string at 1055745 and the dates at
     * 1055749 and 1055773 are non-null in the first and equal in both. A missing value in the
     * first message makes it differ even from an identical copy, unless both references are the
     * same object.
     */
    private static boolean sameContent(Message message, Message message1) {
        if (message == message1)
            return true;
        String s;
        if ((s = message.getString(1055745, null)) != null && s.equals(message1.getString(1055745, null))) {
            Date date;
            if ((date = message.getDate(1055749)) != null && date.equals(message1.getDate(1055749))) {
                Date date1;
                if ((date1 = message.getDate(1055773)) != null && date1.equals(message1.getDate(1055773)))
                    return true;
            }
        }
        return false;
    }

    private void withdrawReminders(int id, ObjectSet vector) {
        // Uses account.accountId, the refreshed account, rather than the inherited accountId used
        // for the record stores.
        PendingStore.instance.removeReminders(id, account.accountId, vector);
    }

    /**
     * Returns the new record id, or -1 on failure. After a failure nothing is left behind: if the
     * record was already written, its digests and the record are removed again.
     */
    private int storeNewAppt(Message message) {
        int id = -1;
        ObjectSet vector;
        synchronized (lock) {
            try {
                // Writing with id -1 and taking the return value as the record id is how this
                // class creates records. Updates pass the existing id instead.
                id = RecordStore.write(13, accountId, -1, message);
                vector = fillDigest(message, id);
                CalendarIndex.addDigests(calendarIndex, message.containsKey(1055769), id, vector);
                commitIndex();
            } catch (Exception e) {
                Logger.error("Appt add failed", e);
                // id is still -1 only when the write itself threw. In that case there is neither a
                // record nor digests to undo.
                if (id != -1) {
                    CalendarIndex.removeDigests(calendarIndex, id);
                    RecordStore.deleteRecord(13, accountId, id);
                }
                return -1;
            }
        }
        // Reminders are queued after the lock is released, using the digests already computed, so
        // PendingStore work does not hold the calendar lock.
        sendReminders(id, message, vector);
        return id;
    }

    /**
     * Removes the digests, commits the index, then deletes the record. The finally block withdraws
     * reminders for the digests that were removed, even when the record delete throws afterwards.
     */
    private Result deleteFromIndexAndStorage(int id) {
        ObjectSet vector = null;
        try {
            synchronized (lock) {
                vector = CalendarIndex.removeDigests(calendarIndex, id);
                commitIndex();
                RecordStore.deleteRecord(13, accountId, id);
            }
            return Result.OK;
        } catch (Exception exception) {
            Logger.error((new StringBuffer()).append("Cal deleteFromIndexAndStorage FAILED, ").append(exception).toString(),
                    exception);
            return Result.FAILURE;
        } finally {
            // vector stays null when removeDigests itself threw. In that case nothing was removed
            // and there are no reminders to withdraw.
            if (vector != null)
                withdrawReminders(id, vector);
        }
    }

    private void storeAppt(int id, Message message) {
        // Unlike storeNewAppt, this neither catches errors nor touches the index. Callers already
        // hold the lock and keep the index in step themselves.
        RecordStore.write(13, accountId, id, message);
    }

    /**
     * Fills entry[0] with the stored appointment. FAILURE means the record is missing or
     * unreadable.
     */
    public final Result getItem(NativeId request, ItemKey key, SyncEntry entry[]) {
        Result syncresult = Result.FAILURE;
        Message message;
        if ((message = getAppt(((ContactKey) key).getNativeId())) != null) {
            entry[0] = message;
            syncresult = Result.OK;
        }
        return syncresult;
    }

    /**
     * Returning false tells the caller the item was not accepted and should be sent again. This
     * happens only for a non-null result that Result.isRetryable accepts; every other result, null
     * included, returns true.
     */
    public final boolean onItemDelivered(NativeId request, ItemKey key, ItemChange entry, Result syncresult) {
        Logger.debug((new StringBuffer()).append("SDCalendarStore.itemDataDeliveryNotification:").append(key).append(" , ").append(entry).append(",").append(request).append(",").append(syncresult).toString());
        if (syncresult != null && Result.isRetryable(syncresult)) {
            Logger.info("Calendar item should be resent");
            return false;
        }
        return true;
    }

    /**
     * Only logs the event; nothing in the store changes.
     */
    public final void onMapItemEvent(short eventId, Object obj, Result syncresult) {
        Logger.debug((new StringBuffer()).append("SDCalendarStore.packageDataDeliveryNotification:").append(eventId).append(" , ").append(obj).append(",").append(syncresult).toString());
    }

    /**
     * Returns the id object held in the item's ContactKey, or null when the item has no key.
     * Assumes the key is a ContactKey whose id is an Integer.
     */
    public static Integer nativeIdOf(PendingChange syncmapitem) {
        ContactKey nativekey;
        if ((nativekey = (ContactKey) syncmapitem.getKey()) != null)
            return (Integer) nativekey.id;
        return null;
    }

    /**
     * Walks the flat index and removes each digest lying wholly outside the current date window. A
     * one-off, or a series whose rule end date is before the window, is deleted everywhere: index,
     * service item, record and sync map. A series still running loses only the expired occurrence.
     */
    public final Result purgeOldAppts() {
        TimeZone defaultTimeZone = Validator.getTimeZone();
        Date adate[] = Account.getDateRange(defaultTimeZone, false);
        long earliest = adate[0].getTime();
        long latest = adate[1].getTime();
        int x = 0;
        // the handler that removes the items below is taken first, as the reader thread takes it before load()
        synchronized (account.getServiceItem(contentType)) {
        synchronized (lock) {
            do {
                // The index can become empty partway through the walk, because removeDigests may
                // drop several entries. The check runs before each elementAt so it never reads
                // past the end.
                if (calendarIndex.items == null || calendarIndex.items.isEmpty())
                    break;
                EventDigest digest = (EventDigest) calendarIndex.items.elementAt(x);

                // The window is half-open like the overlap test. An event ending exactly at
                // earliest, or starting exactly at latest, is purged.
                if (digest.end <= earliest || digest.start >= latest) {
                    calendarIndex.items.removeElementAt(x);
                    int id = digest.nativeId;
                    // After removing slot x the next entry moves into it. Stepping x back here
                    // cancels the x++ at the bottom, so that slot is examined again.
                    x--;
                    // flag3 true means remove the whole appointment. It starts true for one-off
                    // digests; for a recurring digest it becomes true only when the stored rule's
                    // date 1055852 exists and is before earliest.
                    boolean flag3 = !(digest instanceof RecurringEventDigest);
                    if (!flag3) {
                        Message rawAppt;
                        ConnectorSettings bag;
                        if ((rawAppt = getAppt(id)) != null
                                && (bag = rawAppt.getRecurrence()) != null) {
                            Date date2 = bag.getDate(1055852);
                            if (date2 != null && date2.getTime() < earliest)
                                flag3 = true;
                        }
                    }
                    if (flag3)
                        CalendarIndex.removeDigests(calendarIndex, id);
                    else
                        CalendarIndex.removeOccurrence(calendarIndex,
                                 (RecurringEventDigest) digest, id);
                    try {
                        // commitIndex runs once per removed digest, so a purge that removes n
                        // digests writes the index n times.
                        commitIndex();
                    } catch (Exception e) {
                        Logger.error("Purging Item Failed", e);
                        return Result.FAILURE;
                    }
                    if (flag3) {
                        // This key is built with the record id in both id positions, while addItem
                        // uses getStoredCount for the second. The same form appears in removeAppt
                        // and updateAppt.
                        ContactKey nativekey = new ContactKey(new Integer(id), id,
                                 (short) 257);
                        account.getServiceItem(contentType).removeItem(new FolderKey(0), nativekey);
                        RecordStore.deleteRecord(13, accountId, id);
                        PendingChange as[] = new PendingChange[1];
                        // The sync map entry is deleted only if one is found. A missing entry does
                        // not stop the purge.
                        if (Result.isSuccess(getMapItemByIdentifier(nativekey, as)))
                            deleteMapItem(as[0].getRevision());
                    }
                }
                x++;
            } while (x < calendarIndex.items.size());
        }
        }
        return Result.OK;
    }

    /**
     * Clears everything through finishClear and, only on success, calls load again. finishClear
     * has just cleared loaded, so load picks a fresh path. Holding the lock across both keeps
     * other callers from seeing the gap.
     */
    public final Result refresh() {
        Result result;
        synchronized (lock) {
            result = finishClear();
            if (Result.isSuccess(result))
                load();
        }
        return result;
    }

    /**
     * Resets the in-memory index, deletes the index and record stores, clears this account's
     * reminders and marks the store unloaded. The first exception skips the remaining steps, and
     * the method reports FAILURE.
     */
    final Result finishClear() {
        try {
            synchronized (lock) {
                calendarIndex.reset(0, 0, 0, false);
                RecordStore.deleteStore(12, accountId);
                RecordStore.deleteStore(13, accountId);
                PendingStore.instance.clearReminders(account.accountId, false);
                loaded = false;
            }
            return Result.OK;
        } catch (Exception e) {
            Logger.error("Deleting SDCalStore Failed", e);
            return Result.FAILURE;
        }
    }

    /**
     * Looks for a stored appointment whose UID bytes at 1055763 equal the message's. Only ids from
     * the index table chosen by the boolean at 1055772 are searched. It returns a three-slot
     * array: the stored message, its id as Integer, and the exception index as Integer, or -1. All
     * three slots stay null when nothing matches. The first match wins, and every candidate record
     * is read from the store.
     */
    private Object[] findMatch(Message message) {
        Object aobj[] = new Object[3];
        boolean flag = message.getBoolean(1055772, false);
        byte uid[] = message.getBytes(1055763);
        synchronized (lock) {
            int exIds[] = calendarIndex.getTable(flag).keys();
            int i = exIds != null ? exIds.length : 0;
            String s = (new StringBuffer()).append("MR: Look for: ").append(message.getString(1055745, null)).toString();
            for (int j = 0; j < i; j++) {
                int k = exIds[j];
                Message rawAppt = getAppt(k);
                if (rawAppt != null && Validator.bytesEqual(uid, rawAppt.getBytes(1055763))) {
                    aobj[0] = rawAppt;
                    aobj[1] = new Integer(k);
                    s = (new StringBuffer()).append(s).append(", Found").toString();
                    int c = -1;
                    ConnectorSettings bag;
                    // An exception index is looked up only when the flag is set, the stored item
                    // has exceptions, and the incoming message carries an exception 0. The lookup
                    // is by that exception's 1055766 date.
                    if (flag && rawAppt.getExceptionCount() > 0 && (bag = message.getException(0)) != null) {
                        c = rawAppt.indexOfException(bag.getDate(1055766));
                        s = (new StringBuffer()).append(s).append(" exception").toString();
                    }
                    aobj[2] = new Integer(c);
                    break;
                }
            }

            if (aobj[0] == null)
                s = (new StringBuffer()).append(s).append(", Not found").toString();
            Logger.info(s);
        }
        return aobj;
    }

    /**
     * A message with 1055769 is expanded into one digest per occurrence inside the current date
     * window, possibly none. Any other message gives exactly one digest spanning its own times.
     */
    private ObjectSet fillDigest(Message message, int id) {
        if (message.containsKey(1055769)) {
            return expandRecurring(message, null, null, id, Account.getDateRange(Validator.getTimeZone(), false));
        } else {
            ObjectSet vector = new ObjectSet(1);
            vector.add(new EventDigest(message, id));
            return vector;
        }
    }

    /**
     * Builds RecurringEventDigests for the occurrences of message between date and date1, which
     * default to adate[0] and adate[1]. Postponed exceptions are added as well. An empty set is
     * returned when the message has no rule or no time zone. The message's rule may be changed as
     * a side effect.
     */
    private static ObjectSet expandRecurring(Message message, Date date, Date date1, int nativeId, Date adate[]) {
        RecurrenceRule recurrencerule;
        if ((recurrencerule = message.getRecurrence()) == null) {
            Logger.error((new StringBuffer()).append("Recurring event has no recurrence rule: ").append(message).toString());
            return new ObjectSet(0);
        }
        ZoneInfo zoneinfo;
        if ((zoneinfo = message.getTimeZoneInfo()) == null) {
            Logger.error((new StringBuffer()).append("Recurring event has no time zone: ").append(message).toString());
            return new ObjectSet(0);
        }
        if (date == null)
            date = adate[0];
        if (date1 == null)
            date1 = adate[1];
        Logger.trace((new StringBuffer()).append("Appt> ").append(message.getString(1055745, null)).toString());
        ObjectSet vector = new ObjectSet(4);
        Date date2 = message.getDate(1055749);
        Date date3 = date2;
        boolean flag = recurrencerule.containsKey(1055852);
        boolean flag1 = recurrencerule.containsKey(1055851);
        boolean aflag[] = new boolean[1];
        // a rule with an occurrence count gets converted into one with an end date
        if (flag1 && !flag) {
            flag = true;
            Date date4 = recurrencerule.getOccurrence(date2, date2, zoneinfo, recurrencerule.getInt(1055851, 0),
                     aflag, new TimeZone[1]);
            recurrencerule.put(1055852, date4);
            recurrencerule.remove(1055851);
            message.put(1055769, recurrencerule);
        }
        // date3 is the search start: the later of the series start and the requested start.
        // Occurrences before the series start are never produced.
        if (date.getTime() > date2.getTime())
            date3 = date;
        long t = date3.getTime();
        long l3;
        if (flag)
            l3 = recurrencerule.getDate(1055852).getTime();
        else
            l3 = -1L;
        // If the rule's end date is before the search start, no occurrence can fall in range, and
        // the empty set is returned.
        if (flag && l3 < t)
            return vector;

        long t1 = date1.getTime();
        // l1 is the series duration, taken from the first instance. For example, a series from
        // 09:00 to 10:30 gives l1 = 5,400,000 ms, and each plain occurrence at l2 gets the digest
        // [l2, l2 + 5,400,000].
        long l1 = message.getDate(1055773).getTime() - date2.getTime();
        while (t < t1) {
            TimeZone atimezone[] = new TimeZone[1];
            Date date5 = recurrencerule.getOccurrence(date2, date3, zoneinfo, 1, aflag, atimezone);
            TimeZone timezone = atimezone[0];
            long l2 = date5.getTime();
            // The loop stops when the rule reports no further occurrence through aflag, when the
            // occurrence passes the rule's end date, or when it reaches date1.
            if (aflag[0] || flag && l3 < l2 || l2 >= t1)
                break;
            Calendar calendar;
            (calendar = Calendar.getInstance(timezone)).setTime(date5);
            Logger.trace((new StringBuffer()).append("").append(calendar.get(Calendar.HOUR_OF_DAY)).append(':')
                    .append(calendar.get(Calendar.MINUTE)).append(", ").append(calendar.get(Calendar.MONTH) + 1)
                    .append(' ').append(calendar.get(Calendar.DAY_OF_MONTH)).append(", ")
                    .append(calendar.get(Calendar.YEAR)).append(", TZ: ")
                    .append(timezone.getID()).toString());
            RecurringEventDigest digest = null;
            Message message1;
            // An exception found for this occurrence time supplies the digest, with its own times
            // and title. Its original time 1055766 is kept as recurrenceTime.
            if ((message1 = message.findException(l2)) != null) {
                digest = new RecurringEventDigest(message1, nativeId, message1.getDate(1055766).getTime());
            }
            // An occurrence listed at 1055768 gets no digest, even if an exception exists for it.
            if (!message.containsKey(1055768) || !message.isExcluded(date5)) {
                if (digest == null)
                    digest = new RecurringEventDigest(l2, l2 + l1, message.getString(1055745, null), nativeId, l2);
                vector.add(digest);
                Logger.debug((new StringBuffer()).append("Cal added recur digest: ").append(digest).toString());
            }
            // The next search starts at the day after this occurrence in its own zone, so at most
            // one occurrence per day is produced.
            date3 = Validator.nextDay(l2, timezone);
            t = date3.getTime();
        }
        int i1;
        // Exceptions whose original time lies outside the window but whose moved start 1055749
        // lies inside it are not reached by the loop above. They are added here. For example, an
        // occurrence due next month but moved into this week appears this week. The lower bound
        // here is adate[0], not date.
        if ((i1 = message.getExceptionCount()) > 0) {
            long l = adate[0].getTime();
            for (int j1 = 0; j1 < i1; j1++) {
                ConnectorSettings bag = message.getException(j1);
                long t2 = bag.getDate(1055766).getTime();
                if (t2 < l || t2 >= t1) {
                    long t3 = bag.getDate(1055749).getTime();
                    if (t3 >= l && t3 < t1) {
                        RecurringEventDigest digest1 = new RecurringEventDigest(t3, bag.getDate(1055773).getTime(), bag.getString(1055745, null), nativeId, t2);
                        vector.add(digest1);
                        Logger.debug((new StringBuffer()).append("Cal added 'postponed' recur digest: ").append(digest1).toString());
                    }
                }
            }

        }
        return vector;
    }

    /**
     * Extends each indexed series' digests that the current date window covers but the index does
     * not yet have. append true fills from the window start up to the start of the day of the
     * first indexed occurrence. append false fills from the day after the last indexed occurrence
     * up to the window end. A series with no digests yet is expanded over the whole window.
     */
    public final void expandIndex(boolean append) {
        synchronized (lock) {
            ConnectorSettings mao;
            if ((mao = calendarIndex.digests) == null)
                return;
            TimeZone defaulttz = Validator.getTimeZone();
            Date adate[] = Account.getDateRange(defaulttz, false);
            for (int i = 0; i < mao.size(); i++) {
                int rid = mao.keyAt(i);
                Message message;
                if ((message = getAppt(rid)) != null) {
                    ObjectSet vector1;
                    if ((vector1 = (ObjectSet) mao.get(rid)) == null)
                        vector1 = new ObjectSet(4);
                    Date date = adate[0];
                    Date date1 = adate[1];
                    int indexSize;
                    if ((indexSize = vector1.size()) > 0)
                        if (append) {
                            date1 = Validator
                                    .startOfDay(new Date(((RecurringEventDigest) vector1.elementAt(0)).recurrenceTime));
                        } else {
                            // indexSize is decremented so it points at the last element, whose
                            // occurrence time sets the new start.
                            indexSize--;
                            date = Validator.nextDay(((RecurringEventDigest) vector1.elementAt(indexSize)).recurrenceTime,
                                     defaulttz);
                        }
                    RecurrenceRule rrule = null;
                    ConnectorSettings pb;
                    if ((pb = message.getRecurrence()) != null) {
                        rrule = (RecurrenceRule) pb;
                        Date ed;
                        // A series whose rule end date is before the new start cannot gain
                        // occurrences, so it is skipped.
                        if ((ed = rrule.getDate(1055852)) != null && ed.getTime() < date.getTime())
                            continue;
                    }
                    ObjectSet vector2;
                    int occurCount;
                    if ((occurCount = (vector2 = expandRecurring(message, date, date1,
                             rid, adate)).size()) != 0) {
                        // Occurrences appended before the first indexed one go in front of it, so
                        // the list stays in time order for the next expansion.
                        for (int z = 0; z < occurCount; z++)
                            vector1.insertElementAt(vector2.elementAt(z), append ? z : vector1.size());

                        // The merged list replaces the series' digests, and only the new ones go
                        // into the flat timeline, so existing entries are not added twice.
                        calendarIndex.setDigests(true, rid, vector1);
                        calendarIndex.addAllToTimeline(vector2);
                    }
                }
            }

            try {
                // One commit covers all series expanded in this call.
                commitIndex();
            } catch (Exception exception) {
                Logger.error("Cal: Index Expansion Failed", exception);
            }
        }
    }

    /**
     * Returns the appointments meeting [startTime, endTime), ordered by start time. Each one comes
     * from the index digest plus its stored record, adjusted by fillApptFields. An empty or absent
     * index gives an empty set. Digests whose record cannot be read are skipped.
     */
    public final ObjectSet getAppts(Date startTime, Date endTime) {
        Logger.debug("Cal getAppts starting");
        ObjectSet vector = new ObjectSet();
        try {
            synchronized (lock) {
                if (calendarIndex.items == null || calendarIndex.items.isEmpty())
                    return vector;
                long sTime = startTime.getTime();
                long eTime = endTime.getTime();
                int size = calendarIndex.items.size();
                // The scan begins at the position findStart gives for sTime rather than at 0.
                int max = calendarIndex.findStart(sTime);

                for (int next = max; next < size; next++) {
                    EventDigest digest;
                    // Digests starting at or after the window end are skipped, as are those ending
                    // exactly at the window start after beginning before it.
                    if ((digest = (EventDigest) calendarIndex.items.elementAt(next)).start >= eTime ||
                            digest.end == sTime && digest.start < sTime)
                        continue;

                    Message appt;
                    if ((appt = getAppt(digest.nativeId)) == null)
                        continue;

                    // The start compared below is the adjusted one, which matches the digest's
                    // start once fillApptFields has run.
                    ConnectorSettings updatedAppt = fillApptFields(appt, digest);
                    long timeStart = updatedAppt.getDate(1055749).getTime();
                    // binary search for the insertion point that keeps the result sorted by start time
                    int first;
                    int last;
                    if ((last = vector.size() - 1) < 0)
                        first = -1;
                    else if (getStartTime(vector, 0) >= timeStart)
                        first = 0;
                    else if (getStartTime(vector, last) < timeStart)
                        first = last + 1;
                    else {
                        int low = 1;
                        int high = last + 1;
                        while (low < high - 1) {
                            // Addition binds tighter than shift, so this is (low + high) / 2. For
                            // example, with existing starts [10, 20, 30] and timeStart 25: low =
                            // 1, high = 3, mid = 2 is not < last, so high = 2. The loop ends, and
                            // since start 20 < 25, first = high = 2, giving [10, 20, 25, 30].
                            int mid = low + high >> 1;
                            if (mid < last && getStartTime(vector, mid) < timeStart)
                                low = mid + 1;
                            else
                                high = mid;
                        }
                        first = low < last && getStartTime(vector, low) < timeStart ? high : low;
                    }
                    // With an empty result, first is -1 here. It is raised to 0 so the first
                    // appointment goes in at the front.
                    if (first < 0)
                        first = 0;
                    vector.insertElementAt(updatedAppt, first);
                }
            }
            return vector;
        } finally {
            Logger.debug("Cal getAppts exiting");
        }
    }

    /**
     * Turns a stored appointment into the view of one digest. For a recurring digest it uses the
     * matching exception when one exists; otherwise it stamps the occurrence time at 1055766 on
     * the series message. It then sets the native id and forces start and end to the digest's
     * times. The message passed in is changed in place.
     */
    private static Message fillApptFields(Message message, EventDigest apptdigest) {
        if (apptdigest instanceof RecurringEventDigest) {
            Logger.debug((new StringBuffer()).append("Cal fillApptFields recurring raw appt: ").append(message.getString(1055745, null)).toString());
            long l = ((RecurringEventDigest) apptdigest).recurrenceTime;
            Message message1 = message.findException(l);
            // When an exception matches, the later changes go to the exception, and the series
            // message is left as read.
            if (message1 != null)
                message = message1;
            else
                message.put(1055766, new Date(l));
            Logger.debug((new StringBuffer()).append("Cal fillApptFields recur id: ").append(l).append(message1 == null ? " is not exception" : (new StringBuffer()).append(" is exception: ").append(message1).toString()).toString());
        }
        message.setNativeId(apptdigest.nativeId);
        Date date;
        // start and end are rewritten only when missing or different from the digest, so a one-off
        // whose times already match is not touched.
        if ((date = message.getDate(1055749)) == null || date.getTime() != apptdigest.start) {
            Date date1 = new Date(apptdigest.start);
            message.setStart(date1);
            Logger.debug((new StringBuffer()).append("Cal fillApptFields changed start time from ").append(date).append(" to ").append(date1).toString());
        }
        if ((date = message.getDate(1055773)) == null || date.getTime() != apptdigest.end) {
            Date date2 = new Date(apptdigest.end);
            message.setEnd(date2);
            Logger.debug((new StringBuffer()).append("Cal fillApptFields changed end time from ").append(date).append(" to ").append(date2).toString());
        }
        Logger.debug((new StringBuffer()).append("Cal fillApptFields result: ").append(message.getString(1055745, null)).toString());
        return message;
    }

    /**
     * Returns null for a missing or unreadable record, after logging. Callers treat null as skip
     * or failure.
     */
    public final Message getAppt(int id) {
        try {
            Message m;
            synchronized (lock) {
                m = (Message) RecordStore.read(13, accountId, id);
            }
            return m;
        } catch (Exception exception) {
            Logger.error("Z7Appt retrieval failed", exception);
        }
        return null;
    }

    /**
     * The window runs from the start of the given date's day in zone to a fixed span of 0x5265c00
     * milliseconds later. It is then passed to getAppts.
     */
    public final ObjectSet getApptsForDay(Date date, TimeZone zone) {
        Calendar calendar;
        (calendar = Calendar.getInstance(zone)).setTime(date);
        Validator.truncateToDay(calendar);
        Date date1 = calendar.getTime();
        Date date2 = new Date(date1.getTime() + 0x5265c00L);
        return getAppts(date1, date2);
    }

    /**
     * Returns a bag whose keys are Validator.dayKey values, each mapped to an empty string, for
     * every day in the current date window touched by an indexed digest. A digest adds its start
     * day and, if it spans several days, each later day up to the day of its last millisecond.
     */
    public final ConnectorSettings getBusyDays(TimeZone zone) {
        ConnectorSettings propertybag = new ConnectorSettings();
        synchronized (lock) {
            if (calendarIndex.items == null)
                return propertybag;
            Calendar calendar = Calendar.getInstance(zone);
            Date adate[] = Account.getDateRange(zone, false);
            long l = adate[0].getTime();
            long l1 = adate[1].getTime();
            int i = 0;
            do {
                if (i >= calendarIndex.items.size())
                    break;
                EventDigest digest = (EventDigest) calendarIndex.items.elementAt(i++);
                Date date = new Date(digest.start);
                Date date2 = new Date(digest.end);
                calendar.setTime(date);
                Validator.truncateToDay(calendar);
                long l2 = calendar.getTime().getTime();
                // The start day is marked only when it lies inside the window. The days after it
                // are still checked, so an event starting before the window can mark days within
                // it.
                if (l2 >= l && l2 < l1)
                    propertybag.put(Validator.dayKey(calendar), "");
                if (Validator.spansDays(date, date2, zone)) {
                    // Using end - 1 puts an event ending exactly at midnight in the day before.
                    // For example, Mon 22:00 to Wed 00:00 marks Monday and Tuesday, and Wednesday
                    // only when it ends later than midnight.
                    long l3 = date2.getTime() - 1L;
                    date2 = new Date(l3);
                    calendar.setTime(date2);
                    int j = Validator.dayKey(calendar);
                    do {
                        if ((l2 = (date2 = Validator.nextDay(l2, zone)).getTime()) > l3 || l2 >= l1)
                            break;
                        if (l2 >= l) {
                            calendar.setTime(date2);
                            int k = Validator.dayKey(calendar);
                            propertybag.put(k, "");
                            // Reaching the day key of the last millisecond ends the walk; the
                            // break on l3 above stops it if that key is never matched.
                            if (k == j)
                                break;
                        }
                    } while (true);
                }
            } while (true);
        }
        return propertybag;
    }

    /**
     * Adds a locally created appointment. The steps are: check storage, get the folder through
     * createItem(0), store through addItem, then report the addition through persistItemAdded.
     * Each failure is logged by logFailure, which supplies the returned result.
     */
    public final Result addAppt(Message message) {
        Logger.debug((new StringBuffer()).append("Cal addAppt: ").append(message).toString());
        try {
            if (isLowStorage()) {
                Result syncresult = Result.FAILURE;
                String s = "low storage";
                String s1 = "addAppt";
                return logFailure(syncresult, s1, s, null);
            }

            ItemKey key[];
            NativeId folder[] = new NativeId[1];
            // folder[0] is filled by createItem and passed as the NativeId both to addItem and to
            // persistItemAdded.
            if (!Result.isSuccess(createItem(0, folder))) {
                Result syncresult2 = Result.FAILURE;
                String s2 = "couldn't get special folder";
                String s3 = "addAppt";
                return logFailure(syncresult2, s3, s2, null);
            }
            key = new ItemKey[1];
            ItemValue value[] = new ItemValue[1];
            Result syncresult4;
            if (!Result.isSuccess(syncresult4 = addItem(folder[0], message,
                     key, value))) {
                Result syncresult5 = Result.FAILURE;
                String s4 = (new StringBuffer()).append("addItem() result: ").append(syncresult4).toString();
                String s5 = "addAppt";
                return logFailure(syncresult5, s5, s4, null);
            }

            // Called only after the record and index exist, so the persisted item refers to a
            // stored record.
            context.persistItemAdded(folder[0], key[0], value[0],
                     false);
        } catch (Exception exception) {
            return logFailure(Result.FAILURE, "addAppt", exception.toString(), exception);
        }
        Logger.debug("Cal addAppt succeeded");
        return Result.OK;
    }

    /**
     * When wholeSeries is false and the stored item is recurring, only the occurrence at 1055766 is
     * removed: it is added to the excluded list (1055768) and the item is reported as changed.
     * Otherwise the whole appointment is deleted from the sync map, the index and storage.
     */
    public final Result removeAppt(Message message, boolean wholeSeries) {
        Logger.debug((new StringBuffer()).append("Cal removeAppt: ").append(message).toString());
        try {
            Integer nativeId;
            if ((nativeId = message.getNativeId()) == null) {
                Result syncresult = Result.INVALID;
                String s3 = "appt has no native ID";
                String s4 = "removeAppt";
                return logFailure(syncresult, s4, s3, null);
            }
            // Unboxes the Integer; the null case was rejected above with INVALID.
            int nID = nativeId;
            RecurringEventDigest alteredRecurDigest = null;
            synchronized (lock) {
                Message existingAppt;
                if ((existingAppt = getAppt(nID)) == null) {
                    Result syncresult2 = Result.FAILURE;
                    String s5 = (new StringBuffer()).append("raw appt not found for native ID: ").append(nID).toString();
                    String s6 = "removeAppt";
                    return logFailure(syncresult2, s6, s5, null);
                }
                // removing a single occurrence only excludes it from the series
                if (!wholeSeries && existingAppt.containsKey(1055769)) {
                    Date occurrence = message.getDate(1055766);
                    // Any exception stored for this occurrence is dropped before the occurrence is
                    // excluded, so the occurrence does not reappear through the exception.
                    existingAppt.removeException(occurrence);
                    Collection collection;
                    // A new list is created and stored at 1055768 when the appointment had no
                    // exclusions yet. Both branches add the occurrence.
                    if ((collection = existingAppt.getList(1055768)) == null) {
                        collection = new ObjectSet();
                        existingAppt.put(1055768, collection);
                        collection.add(occurrence);
                    } else {
                        collection.add(occurrence);
                    }
                    // This digest is built from the incoming message only to identify the
                    // occurrence by its time. The same object is later passed to
                    // withdrawReminders.
                    alteredRecurDigest = new RecurringEventDigest(message, nID, occurrence.getTime());
                    CalendarIndex.removeOccurrence(calendarIndex, alteredRecurDigest, nID);
                    commitIndex();
                    storeAppt(nID, existingAppt);
                }
            }
            ContactKey nativekey = new ContactKey(new Integer(nID), nID, (short) 257);
            PendingChange syncmapitem[] = new PendingChange[1];
            // A non-null digest means only one occurrence was removed, so the sync map item is
            // marked changed rather than deleted.
            if (alteredRecurDigest != null) {
                ObjectSet vector = new ObjectSet(1);
                vector.add(alteredRecurDigest);
                withdrawReminders(nID, vector);
                if (!Result.isSuccess(getMapItemByIdentifier(nativekey, syncmapitem))) {
                    Result syncresult4 = Result.FAILURE;
                    String s7 = (new StringBuffer()).append("couldn't get sync map item. Identifier: (")
                            .append(nativekey).append(')').toString();
                    String s9 = "removeAppt";
                    return logFailure(syncresult4, s9, s7, null);
                }
                context.persistItemChanged(syncmapitem[0], new TimeStamp(System.currentTimeMillis()));
            } else {
                try {
                    // A false return from persistDelete means the delete was queued, not that it failed.
                    if (!Result.isSuccess(getMapItemByIdentifier(nativekey, syncmapitem))) {
                        Result syncresult6 = Result.FAILURE;
                        String s10 = (new StringBuffer()).append("either couldn't get sync map item or delete it. Identifier: (").append(nativekey).append(')').toString();
                        String s12 = "removeAppt";
                        return logFailure(syncresult6, s12, s10, null);
                    }
                    context.persistDelete(syncmapitem[0]);
                    // The local delete runs after persistDelete, and the Result of
                    // deleteFromIndexAndStorage is not checked.
                    deleteFromIndexAndStorage(nID);
                } catch (Exception exception2) {
                    return logFailure(Result.FAILURE, "removeAppt", (new StringBuffer()).append("while deleting from sync map, indices, and storage: ").append(exception2).toString(), exception2);
                }
            }
        } catch (Exception exception1) {
            return logFailure(Result.FAILURE, "removeAppt", exception1.toString(), exception1);
        }
        Logger.debug("Cal removeAppt succeeded");
        return Result.OK;
    }

    /**
     * With wholeSeries false and a recurring stored item, the message replaces or adds the exception for
     * the occurrence at 1055766. Otherwise it replaces the whole item, and the index is rebuilt
     * only when content, rule or zone changed.
     */
    public final Result updateAppt(Message message, boolean wholeSeries) {
        Logger.debug((new StringBuffer()).append("Cal updateAppt: ").append(message).toString());
        try {
            if (isLowStorage()) {
                Result syncresult = Result.FAILURE;
                String s = "low storage";
                String s1 = "updateAppt";
                return logFailure(syncresult, s1, s, null);
            }

            Message message1;
            Integer integer;
            // A missing native id is rejected with INVALID before any lock is taken. Every later
            // step works on message1.
            if ((integer = (message1 = new Message(message)).getNativeId()) == null) {
                Result syncresult2 = Result.INVALID;
                String s3 = "appt has no native ID";
                String s4 = "updateAppt";
                return logFailure(syncresult2, s4, s3, null);
            }
            int nID = integer;
            Message rawAppt;
            synchronized (lock) {
                // Reminders for the old digests are withdrawn before the stored record is checked.
                // A missing record therefore still leaves its reminders withdrawn when FAILURE is
                // returned.
                withdrawReminders(nID, CalendarIndex.get(calendarIndex, nID));
                if ((rawAppt = getAppt(nID)) == null) {
                    Result syncresult4 = Result.FAILURE;
                    String s5 = (new StringBuffer()).append("raw appt not found for native ID: ").append(nID).toString();
                    String s6 = "updateAppt";
                    return logFailure(syncresult4, s6, s5, null);
                }
                boolean flag1;
                // updating a single occurrence stores it as an exception of the series
                if ((flag1 = rawAppt.containsKey(1055769)) && !wholeSeries) {
                    // These keys are removed so that an occurrence stored as an exception carries
                    // no series data of its own, such as a rule, exceptions or exclusions.
                    message1.remove(1055772);
                    message1.remove(1055769);
                    message1.remove(1055770);
                    message1.remove(1055768);
                    int i1 = -1;
                    Date date = message1.getDate(1055766);
                    ObjectSet vector;
                    // i1 stays -1 when the series has no exceptions yet, so the message is treated
                    // as a new exception.
                    if ((vector = rawAppt.getExceptions()) == null)
                        vector = new ObjectSet(4);
                    else
                        i1 = rawAppt.indexOfException(date);

                    ObjectSet vector1;
                    if ((vector1 = CalendarIndex.get(calendarIndex, nID)) == null)
                        vector1 = new ObjectSet(4);
                    long time = date.getTime();
                    RecurringEventDigest devent = null;
                    // For a new exception, the plain digest for the same occurrence time, if
                    // present, is removed from the index. For a replaced exception, a digest built
                    // from the previous exception is removed instead.
                    if (i1 < 0) {
                        for (int j1 = 0; j1 < vector1.size(); j1++) {
                            RecurringEventDigest devent1 = (RecurringEventDigest) vector1
                                    .elementAt(j1);
                            if (devent1.recurrenceTime == time) {
                                devent = devent1;
                                break;
                            }
                        }

                        vector.add(message1);
                    } else {
                        Message previousException = new Message((ConnectorSettings) vector.elementAt(i1));
                        devent = new RecurringEventDigest(previousException, nID, time);
                        vector.set(i1, message1);
                    }
                    if (devent != null)
                        CalendarIndex.removeOccurrence(calendarIndex, devent, nID);
                    RecurringEventDigest devent2 = new RecurringEventDigest(message1, nID,
                             date.getTime());
                    // The digest goes in at its slot's place, so the list stays in time order.
                    int at = vector1.size();
                    while (at > 0 && ((RecurringEventDigest) vector1.elementAt(at - 1)).recurrenceTime > time)
                        at--;
                    vector1.insertElementAt(devent2, at);
                    calendarIndex.setDigests(true, nID, vector1);
                    calendarIndex.addToTimeline(devent2);
                    // The exception list, new or updated, is written into the series, and the
                    // series record is what gets stored below.
                    rawAppt.put(1055770, vector);
                } else {
                    boolean flag2;
                    RecurrenceRule recur;
                    flag2 = (recur = message1.getRecurrence()) != null;
                    // Same content, no rule, and a stored series marks the change from series to
                    // one-off. Same content, no rule, and a one-off stored item leaves the index
                    // as it is.
                    if (sameContent(rawAppt, message1)) {
                        if (flag2) {
                            if (!recur.sameAs(rawAppt.getRecurrence())) {
                                CalendarIndex.removeDigests(calendarIndex, nID);
                                CalendarIndex.addDigests(calendarIndex, flag2, nID, fillDigest(message1, nID));
                            } else {
                                ZoneInfo zone1 = rawAppt.getTimeZoneInfo();
                                ZoneInfo zone2 = message1.getTimeZoneInfo();
                                ZoneInfo zone3 = zone1;
                                // Zones are equal when they are the same reference, including both
                                // null, or when both are non-null and sameZone agrees.
                                boolean zoneSame = zone1 == zone2 || zone3 != null && zone2 != null && zone3.sameZone(zone2);
                                if (!zoneSame) {
                                    CalendarIndex.removeDigests(calendarIndex, nID);
                                    CalendarIndex.addDigests(calendarIndex, flag2, nID, fillDigest(message1, nID));
                                } else {
                                    // Nothing that affects occurrences changed, so the stored
                                    // exceptions are carried into the new message and the index
                                    // stays as it is.
                                    message1.put(1055770, rawAppt.getExceptions());
                                }
                            }
                        } else if (flag1) {
                            // A series replaced by a single event keeps only that event's digest.
                            CalendarIndex.removeDigests(calendarIndex, nID);
                            CalendarIndex.addDigests(calendarIndex, flag2, nID, fillDigest(message1, nID));
                        }
                    } else {
                        CalendarIndex.removeDigests(calendarIndex, nID);
                        CalendarIndex.addDigests(calendarIndex, flag2, nID, fillDigest(message1, nID));
                    }
                    // Outside the single-occurrence case the new message replaces the stored
                    // record entirely.
                    rawAppt = message1;
                }
                // Commit, store and re-send reminders run on both branches, so reminders follow
                // the final digests of nID.
                commitIndex();
                storeAppt(nID, rawAppt);
                sendReminders(nID, rawAppt, CalendarIndex.get(calendarIndex, nID));
            }
            ContactKey nativekey = new ContactKey(new Integer(nID), nID, (short) 257);
            PendingChange syncmapitem[] = new PendingChange[1];
            // The local record is already updated when this lookup fails, so FAILURE here means
            // only that the change was not reported to sync.
            if (!Result.isSuccess(getMapItemByIdentifier(nativekey, syncmapitem))) {
                Result syncresult6 = Result.FAILURE;
                String s8 = (new StringBuffer()).append("find sync map item for nativeID: ").append(nID).toString();
                String s11 = "updateAppt";
                return logFailure(syncresult6, s11, s8, null);
            }
            Logger.debug((new StringBuffer()).append("Cal updateAppt found sync map item for nativeID: ").append(nID).toString());
            context.persistItemChanged(syncmapitem[0], new TimeStamp(System.currentTimeMillis()));
            Logger.debug((new StringBuffer()).append("Cal updateAppt call_itemChanged() call succeeded for nativeID: ").append(nID).toString());
        } catch (Exception exception2) {
            return logFailure(Result.FAILURE, "updateAppt", exception2.toString(), exception2);
        }
        Logger.debug("Cal updateAppt succeeded");
        return Result.OK;
    }

    /**
     * Logs "Cal <method> FAILED, <desc>" with the optional exception and returns ret unchanged, so
     * callers can return its result directly.
     */
    private static Result logFailure(Result ret, String method, String desc, Exception e) {
        Logger.error((new StringBuffer()).append("Cal ").append(method).append(" FAILED, ").append(desc != null ? desc : "").toString(), e);
        return ret;
    }

    /**
     * Applies a meeting response to the local calendar. responseType 4 means the whole series is deleted.
     * Other values are stored as response type and status. aflag[0] is set when the response is
     * older than the stored data and is ignored.
     */
    public final Result processResponse(ConnectorSettings propertybag, int responseType, boolean aflag[]) {
        // Cleared first, so it is true only when the response was found to be older than the
        // stored data.
        aflag[0] = false;
        Message response = new Message(propertybag);
        boolean deleteEntireSeries = responseType == 4;
        // findMatch decides between the add path, when nothing matches, and the update or remove
        // paths. Its slots 1 and 2 are read only when slot 0 is non-null.
        Object aobj[] = findMatch(
                 response);
        Message origAppt = (Message) aobj[0];
        Message exAppt;
        if ((exAppt = response.getException(0)) != null) {
            boolean flag;
            // An exception response is rejected when no original exists, or, unless the whole
            // series is being deleted, when its rule differs from the stored one. A response
            // without a rule is rejected against a stored series.
            if (!(flag = origAppt == null) && !deleteEntireSeries) {
                boolean flag2;
                RecurrenceRule recur;
                if ((recur = response.getRecurrence()) != null)
                    flag2 = !recur.sameAs(origAppt.getRecurrence());
                else
                    flag2 = origAppt.containsKey(1055769);
                flag = flag2;
            }
            if (flag) {
                UiFacade.notifyHandler(0x200,
                         "Svaret kan inte behandlas. Det ursprungliga mötet har tagits bort, har aldrig accepterats eller så har synkroniseringen inte slutförts.");
                return Result.FAILURE;
            }
        }
        Integer type = new Integer(responseType);
        Integer status = Message.responseStatusFor(responseType);

        // These keys are removed from the bag before the response is used. For an exception
        // response, the exception is put back at 1055770 further down.
        propertybag.remove(1055768);
        propertybag.remove(1055770);

        if (origAppt == null) {
            response.setResponseType(type);
            response.setResponseStatus(status);
            // With no matching original, a delete response needs no action and returns OK. Any
            // other response is added as a new appointment.
            if (!deleteEntireSeries) {
                Logger.info("MR: OrigMeet absent. Add new entry.");
                Result syncresult2;
                if (!Result.isSuccess(syncresult2 = addAppt(response))) {
                    UiFacade.notifyHandler(0x200,
                             "Det gick inte att lägga till mötet i den lokala kalendern.");
                    return syncresult2;
                }
            }
        } else {
            int nID = ((Integer) aobj[1]).intValue();
            int exIndex = ((Integer) aobj[2]).intValue();
            Logger.info((new StringBuffer()).append("MR: Got OrigMeet with nID: ").append(nID).append(" & exIndex: ").append(exIndex).toString());
            long dReceived = 0L;
            long dLastUpdated = 0L;
            if (exAppt != null) {
                Date date;
                long dCurrent;
                if ((date = exAppt.getDate(1055774)) != null)
                    dCurrent = date.getTime();
                else
                    dCurrent = response.getDate(1055765).getTime();
                dReceived = dCurrent;
                // When the response exception carries 1055774, it is compared with the stored
                // exception's 1055774, or -1 if there is none, so a new exception always counts as
                // current. Otherwise it is compared with the stored appointment's 1055765.
                if (date != null) {
                    ConnectorSettings exAtt = null;
                    long dAttAppt;
                    if (exIndex != -1)
                        exAtt = origAppt.getException(exIndex);
                    if (exAtt != null)
                        dAttAppt = exAtt.getDate(1055774).getTime();
                    else
                        dAttAppt = -1L;
                    dLastUpdated = dAttAppt;
                } else {
                    dLastUpdated = origAppt.getDate(1055765).getTime();
                }
            } else {
                Date date;
                long dCurrent;
                if ((date = response.getDate(1055774)) != null)
                    dCurrent = date.getTime();
                else
                    dCurrent = response.getDate(1055765).getTime();
                dReceived = dCurrent;
                Date date1;
                long dAppt;
                if ((date1 = origAppt.getDate(1055774)) != null)
                    dAppt = date1.getTime();
                else
                    dAppt = origAppt.getDate(1055765).getTime();
                dLastUpdated = dAppt;
            }
            Result syncresult2;
            // Older responses are only flagged, and the method still returns OK. A delete of the
            // whole series is applied whatever its age.
            if (dReceived < dLastUpdated && !deleteEntireSeries) {
                Logger.info((new StringBuffer()).append("MR: Old/obsolete MR. CurUpd: ").append(dReceived).append(", LastUpd: ").append(dLastUpdated).toString());
                aflag[0] = true;
            } else if (exAppt != null) {
                exAppt.setNativeId(nID);
                exAppt.setResponseType(type);
                exAppt.setResponseStatus(status);
                if (!deleteEntireSeries) {
                    Logger.info("MR: Update exception");
                    if (!Result.isSuccess(syncresult2 = updateAppt(exAppt, false))) {
                        UiFacade.notifyHandler(0x200, "Det gick inte att uppdatera den lokala kalendern.");
                        return syncresult2;
                    }
                } else {
                    Logger.info("MR: Delete exception");
                    if (!Result.isSuccess(syncresult2 = removeAppt(exAppt, false))) {
                        UiFacade.notifyHandler(0x200, "Det gick inte att ta bort posten från den lokala kalendern.");
                        // A failed removal stops processing only when a stored exception matched.
                        // Otherwise the user is told, but the exception is still attached to the
                        // bag below.
                        if (exIndex >= 0)
                            return syncresult2;
                    }
                }
                Logger.info("MR: Add exception to MeetingData Email Obj.");
                ObjectSet vector;
                (vector = new ObjectSet(1)).add(exAppt);
                // The handled exception is recorded in the caller's bag at 1055770 for both the
                // update and the delete cases.
                propertybag.put(1055770, vector);
            } else if (!deleteEntireSeries) {
                response.setResponseType(type);
                response.setResponseStatus(status);
                response.setNativeId(nID);
                Logger.info("MR: Update entire appt.");
                if (!Result.isSuccess(syncresult2 = updateAppt(response, true))) {
                    UiFacade.notifyHandler(0x200, "Det gick inte att uppdatera den lokala kalendern.");
                    return syncresult2;
                }
            } else {
                // Removing the whole series uses the stored message, given its id so that
                // removeAppt can find the record.
                origAppt.setNativeId(nID);
                Logger.info("MR: Remove entire appt.");
                if (!Result.isSuccess(syncresult2 = removeAppt(origAppt, true))) {
                    UiFacade.notifyHandler(0x200, "Det gick inte att ta bort posten från den lokala kalendern.");
                    return syncresult2;
                }
            }
        }
        return Result.OK;
    }

    private static long getStartTime(ObjectSet list, int index) {
        // Assumes every element is a Message whose 1055749 date is set, as fillApptFields ensures
        // for results built in getAppts.
        return ((Message) list.elementAt(index)).getDate(1055749).getTime();
    }

    /**
     * When the message's boolean at 1055755 is true, queues a reminder for each digest starting
     * after now and before the PendingStore horizon. When it is false, withdraws the reminders for
     * these digests. Nothing happens when the digests are null, reminders are disabled for the
     * account, or the store or its horizon is absent.
     */
    private void sendReminders(int id, Message message, ObjectSet vector) {
        if (vector != null && PendingStore.isEnabled(account)) {
            PendingStore pendingstore;
            if ((pendingstore = PendingStore.instance) == null)
                return;
            if (pendingstore.horizon == null)
                return;
            int i = message.getBoolean(1055755, false) ? 1 : 0;
            if (i != 0) {
                int aid = account.accountId;
                Message series = message;
                int size = vector.size();
                for (int index = 0; index < size; index++) {
                    EventDigest digest = (EventDigest) vector.elementAt(index);
                    long time = digest.start;
                    // Past and current occurrences get no reminder. Neither do occurrences at or
                    // beyond the horizon; expandIndex may add those later.
                    if (time <= System.currentTimeMillis())
                        continue;
                    if (time >= pendingstore.horizon.getTime())
                        continue;
                    // Each occurrence starts again from the series, so an exception used for one
                    // occurrence does not carry over to the next.
                    message = series;
                    Message message2;
                    if (digest instanceof RecurringEventDigest && (message2 = message.findException(((RecurringEventDigest) digest).recurrenceTime)) != null)
                        message = message2;
                    // The occurrence's times are written onto the message passed to addReminder.
                    // This changes the series or exception object, and addReminder receives the
                    // same object for each occurrence.
                    message.setStart(new Date(time));
                    message.setEnd(new Date(digest.end));
                    try {
                        // A failure for one occurrence is logged, and the remaining occurrences
                        // are still processed.
                        pendingstore.addReminder(aid, id, message, false);
                    } catch (Exception e) {
                        Logger.error((new StringBuffer()).append("Could not addReminder for ").append(message.getString(1055745, null)).toString(), e);
                    }
                }
            } else {
                withdrawReminders(id, vector);
            }
        }
    }

    /**
     * Storage is low when the index store has under 10240 units of available space. Each low
     * result also notifies listeners with code 5 and no item, and the callers here then refuse to
     * write.
     */
    public final boolean isLowStorage() {
        boolean lowStorage;
        synchronized (lock) {
            lowStorage = RecordStore.getStore(12, accountId).getSizeAvailable() < 10240;
        }

        if (lowStorage) {
            notifyListener((PendingChange) null, 5);
        }
        return lowStorage;
    }

    /**
     * Exposes the static monitor so other code can hold it across several calls to this store.
     */
    static Object getLock() {
        return lock;
    }

}
