/*
 * Keeps each appointment's occurrence digests in two id-keyed tables, plus one timeline list
 * sorted by end time that range queries search. Digests enter through addDigests, which fills a
 * table entry and inserts each digest into the timeline. They leave through removeDigests or
 * removeOccurrence, which update both. Only the tables are serialized: readFrom clears the index
 * and rebuilds the timeline by reinserting every digest it reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Occurrence index of a calendar store. items holds every digest in the order of its end time, so
 * findStart can skip the ones that end before a range. The two tables map an appointment's native
 * id to its digests: one for recurring appointments (digests), one for single ones.
 */
public final class CalendarIndex implements Streamable {
    /**
     * Written first by writeTo; readFrom refuses any other value by throwing StaleDataException.
     */
    private static final int VERSION = 1;
    ObjectSet items = new ObjectSet();
    ConnectorSettings digests = new ConnectorSettings();
    private ConnectorSettings singles = new ConnectorSettings();

    public CalendarIndex() {
    }

    /**
     * The recurring table is checked before the singles; the result is null when the id is in
     * neither.
     */
    static ObjectSet get(CalendarIndex index, int id) {
        ObjectSet set = (ObjectSet) index.digests.get(id);
        return set != null ? set : (ObjectSet) index.singles.get(id);
    }

    static void addDigests(CalendarIndex index, boolean recurring, int id, ObjectSet set) {
        index.setDigests(recurring, id, set);
        index.addAllToTimeline(set);
    }

    /** Drops every digest of the appointment and returns them, or null when it had none. */
    static ObjectSet removeDigests(CalendarIndex index, int id) {
        // The id leaves both tables. The recurring set is returned when present, and its digests
        // are taken off the timeline.
        ObjectSet set = (ObjectSet) index.digests.remove(id);
        ObjectSet single = (ObjectSet) index.singles.remove(id);
        if (set == null)
            set = single;
        if (set != null)
            for (int i = 0; i < set.size(); i++)
                index.items.removeElement(set.elementAt(i));
        return set;
    }

    /**
     * Drops one digest from the appointment's recurring set, if any, and from the timeline; the
     * singles table is not touched.
     */
    static void removeOccurrence(CalendarIndex index, RecurringEventDigest digest, int id) {
        ObjectSet set = (ObjectSet) index.digests.get(id);
        if (set != null)
            set.removeElement(digest);
        index.items.removeElement(digest);
    }

    final ConnectorSettings getTable(boolean recurring) {
        return recurring ? digests : singles;
    }

    /** The first position whose digest ends at or after the time. */
    final int findStart(long time) {
        // Lower-bound binary search. With ends [10, 20, 20, 30] and time 20, it narrows high to 2,
        // then 1, raises low to 1 and returns 1. Time 35 returns 4, and an empty list returns 0.
        int low = 0;
        int high = items.size();
        while (low < high) {
            // The unsigned shift halves the sum correctly even when it passes Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            if (((EventDigest) items.elementAt(mid)).end < time)
                low = mid + 1;
            else
                high = mid;
        }
        return low;
    }

    final void setDigests(boolean recurring, int id, ObjectSet set) {
        getTable(recurring).put(id, set);
    }

    final void addAllToTimeline(ObjectSet set) {
        for (int i = 0; i < set.size(); i++)
            addToTimeline((EventDigest) set.elementAt(i));
    }

    final void addToTimeline(EventDigest digest) {
        int pos = findStart(digest.end);
        // Skipping digests with the same end puts the new one after them, so equal ends stay in
        // insertion order.
        while (pos < items.size() && ((EventDigest) items.elementAt(pos)).end == digest.end)
            pos++;
        items.insertElementAt(digest, pos);
    }

    /**
     * Empties the index with room for the given numbers of digests and appointments; with
     * keepRecurring the recurring table and its occurrences stay.
     */
    final void reset(int itemCount, int recurringCount, int singleCount, boolean keepRecurring) {
        // items is replaced below, so the kept recurring digests are put back on the new timeline
        // by the loop at the end.
        ConnectorSettings recurring = keepRecurring ? digests : new ConnectorSettings(recurringCount);
        items = new ObjectSet(itemCount);
        digests = recurring;
        singles = new ConnectorSettings(singleCount);
        // keys() may give null for an empty table; both this loop and writeTable allow for that.
        int[] ids = recurring.keys();
        for (int i = 0; ids != null && i < ids.length; i++)
            addAllToTimeline((ObjectSet) recurring.get(ids[i]));
    }

    public final Result writeTo(OutputStream os) {
        try {
            // Format: an int version, the recurring table, then the singles. Each table is a
            // count, then per id the id and digest count. Each digest is written as start, end, a
            // subject flag, the subject when set and, for recurring ones, the recurrence time.
            DataOutputStream out = new DataOutputStream(os);
            out.writeInt(VERSION);
            writeTable(out, digests, true);
            writeTable(out, singles, false);
            out.flush();
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    private static void writeTable(DataOutputStream out, ConnectorSettings table, boolean recurring)
            throws IOException {
        int[] ids = table.keys();
        int count = ids != null ? ids.length : 0;
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            ObjectSet set = (ObjectSet) table.get(ids[i]);
            out.writeInt(ids[i]);
            out.writeInt(set.size());
            for (int j = 0; j < set.size(); j++) {
                EventDigest digest = (EventDigest) set.elementAt(j);
                out.writeLong(digest.start);
                out.writeLong(digest.end);
                out.writeBoolean(digest.subject != null);
                if (digest.subject != null)
                    out.writeUTF(digest.subject);
                if (recurring)
                    out.writeLong(((RecurringEventDigest) digest).recurrenceTime);
            }
        }
    }

    public final Result readFrom(InputStream is) {
        try {
            DataInputStream in = new DataInputStream(is);
            int version = in.readInt();
            if (version != VERSION)
                throw new StaleDataException("Calendar index format " + version + ", expected " + VERSION);
            // Clears both tables and the timeline, recurring included, before the stored entries
            // are added back.
            reset(16, 8, 8, false);
            readTable(in, true);
            readTable(in, false);
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    private void readTable(DataInputStream in, boolean recurring) throws IOException {
        for (int i = in.readInt(); i > 0; i--) {
            int id = in.readInt();
            int size = in.readInt();
            ObjectSet set = new ObjectSet(size);
            for (int j = 0; j < size; j++) {
                long start = in.readLong();
                long end = in.readLong();
                String subject = in.readBoolean() ? in.readUTF() : null;
                // Arguments are evaluated left to right, so the recurrence time is read after the
                // subject, in the order writeTable wrote them.
                set.addElement(recurring ? new RecurringEventDigest(start, end, subject, id, in.readLong())
                        : new EventDigest(start, end, subject, id));
            }
            addDigests(this, recurring, id, set);
        }
    }

    /**
     * Reports the timeline size, which counts every digest once.
     */
    public final String asString() {
        return "CalendarIndex[" + items.size() + " occurrences]";
    }

    /**
     * Equality is identity only; two indexes with the same contents are not equal here.
     */
    public final boolean isEqualTo(Streamable other) {
        return other == this;
    }
}
