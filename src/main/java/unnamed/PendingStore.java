package unnamed;

import java.util.Date;

/**
 * The calendar reminders still to be shown, kept in store (7, 0) record 1. Each reminder is a
 * ConnectorSettings: 1 account id, 2 native event id, 3 reminder time (Long), 4 the occurrence
 * (Message). Reminders are kept only for occurrences before {@link #horizon}.
 */
public final class PendingStore {
    /**
     * 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
     */
    private static final long HORIZON = 14L * 24 * 60 * 60 * 1000;

    public static final PendingStore instance = new PendingStore();

    /** The reminder horizon (moved on at each use): occurrences starting later get no reminder yet. */
    public Date horizon;

    private ObjectSet reminders;

    private PendingStore() {
        horizon = new Date(System.currentTimeMillis() + HORIZON);
    }

    /** True while the account's calendar is on and its reminders box (257/0/-1) is ticked. */
    public static boolean isEnabled(Account account) {
        return account != null && account.isCalendarEnabled()
                && Boolean.TRUE.equals(account.serviceHandler.getValue((short) 257, 0, -1));
    }

    /**
     * The stored list is read only once and then kept; the horizon is moved on at every call.
     */
    private void load() {
        if (reminders == null) {
            try {
                // An unreadable record is logged and treated as empty, so the next save overwrites
                // it.
                reminders = (ObjectSet) RecordStore.read(7, 0, 1);
            } catch (Exception e) {
                Logger.trace("Stored reminders not readable", e);
            }
            if (reminders == null) {
                reminders = new ObjectSet();
            }
        }
        horizon = new Date(System.currentTimeMillis() + HORIZON);
    }

    private void save() {
        try {
            // A failed save is only logged; the list in memory stays, so the record can lag behind
            // it.
            RecordStore.write(7, 0, 1, reminders);
        } catch (StorageException e) {
            Logger.debug("Saving reminders failed", e);
        }
    }

    /** Adds the reminder of one occurrence; with replace, the item's other reminders go first. */
    public synchronized void addReminder(int accountId, int nativeId, Message occurrence, boolean replace) {
        load();
        Date start = occurrence.getDate(1055749);
        if (start == null) {
            return;
        }
        // The default lead time is 15 minutes, e.g. a 10:00 start gives a 9:45 reminder. 60000L
        // keeps the product in long arithmetic.
        long time = start.getTime() - occurrence.getReminderMinutes(15) * 60000L;
        for (int i = reminders.size() - 1; i >= 0; i--) {
            ConnectorSettings r = (ConnectorSettings) reminders.elementAt(i);
            // Without replace, only this item's reminder at the same time is dropped, so adding it
            // twice keeps one.
            if (r.getInt(1, -1) == accountId && r.getInt(2, -1) == nativeId
                    && (replace || ((Long) r.get(3)).longValue() == time)) {
                reminders.removeElementAt(i);
            }
        }
        ConnectorSettings r = new ConnectorSettings(4);
        r.put(1, new Integer(accountId));
        r.put(2, new Integer(nativeId));
        r.put(3, new Long(time));
        // A copy of the occurrence is stored, not the caller's object.
        r.put(4, new Message(occurrence));
        reminders.addElement(r);
        save();
    }

    /** Drops an item's reminders: those of the given occurrence digests, or all when digests is null. */
    public synchronized void removeReminders(int nativeId, int accountId, ObjectSet digests) {
        load();
        boolean changed = false;
        for (int i = reminders.size() - 1; i >= 0; i--) {
            ConnectorSettings r = (ConnectorSettings) reminders.elementAt(i);
            if (r.getInt(1, -1) == accountId && r.getInt(2, -1) == nativeId
                    && (digests == null || hasStart(digests, ((Message) r.get(4)).getDate(1055749)))) {
                reminders.removeElementAt(i);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    private static boolean hasStart(ObjectSet digests, Date start) {
        for (int i = 0; start != null && i < digests.size(); i++) {
            if (((EventDigest) digests.elementAt(i)).start == start.getTime()) {
                return true;
            }
        }
        return false;
    }

    /** Drops the reminders of an account: all of them, or with dueOnly those already due. */
    public synchronized void clearReminders(int accountId, boolean dueOnly) {
        load();
        long now = System.currentTimeMillis();
        for (int i = reminders.size() - 1; i >= 0; i--) {
            ConnectorSettings r = (ConnectorSettings) reminders.elementAt(i);
            if (r.getInt(1, -1) == accountId && (!dueOnly || ((Long) r.get(3)).longValue() <= now)) {
                reminders.removeElementAt(i);
            }
        }
        // Saved even when nothing was removed.
        save();
    }

    /** The earliest reminder time, 0 when there is none. */
    public synchronized long nextReminderTime() {
        load();
        // 0 stands for "none", so it also ends every comparison in the loop.
        long next = 0L;
        for (int i = 0; i < reminders.size(); i++) {
            long time = ((Long) ((ConnectorSettings) reminders.elementAt(i)).get(3)).longValue();
            if (next == 0L || time < next) {
                next = time;
            }
        }
        return next;
    }

    /** Takes out the reminders due at now, earliest first. */
    public synchronized Message[] takeDue(long now) {
        load();
        ObjectSet due = new ObjectSet();
        // Insertion sort by time, earliest first; the scan runs backwards, so of equal times the
        // one stored earlier comes out later.
        for (int i = reminders.size() - 1; i >= 0; i--) {
            ConnectorSettings r = (ConnectorSettings) reminders.elementAt(i);
            long time = ((Long) r.get(3)).longValue();
            if (time <= now) {
                int j = 0;
                while (j < due.size() && ((Long) ((ConnectorSettings) due.elementAt(j)).get(3)).longValue() <= time) {
                    j++;
                }
                due.insertElementAt(r, j);
                reminders.removeElementAt(i);
            }
        }
        Message[] result = new Message[due.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Message) ((ConnectorSettings) due.elementAt(i)).get(4);
        }
        // Saved only when something was taken.
        if (result.length > 0) {
            save();
        }
        return result;
    }
}
