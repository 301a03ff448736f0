package unnamed;

import java.util.Date;

/**
 * A calendar item or meeting. Its data are int-keyed properties: 1051663 native id, 1055745
 * subject, 1055749 start, 1055773 end, 1055753 status flag, 1055754 busy status, 1055756 reminder
 * minutes, 1055760 organizer, 1055764 response status, 1055766 recurrence id, 1055767 response type,
 * 1055768 excluded dates, 1055769 recurrence rule, 1055770 exceptions, 1055771 time zone.
 */
public class Message extends SyncEntry {

    public Message() {
    }

    public Message(ConnectorSettings source) {
        super(source);
    }

    public final Integer getNativeId() {
        return (Integer) get(1051663);
    }

    public final void setNativeId(int id) {
        put(1051663, new Integer(id));
    }

    public final void setStart(Date date) {
        put(1055749, date);
    }

    public final void setEnd(Date date) {
        put(1055773, date);
    }

    public final Integer getBusyStatus() {
        return (Integer) get(1055754);
    }

    public final void setStatusFlag(Integer flag) {
        put(1055753, flag);
    }

    public final Integer getResponseStatus() {
        return (Integer) get(1055764);
    }

    /** The response status, or -1 when the item has none. */
    public final int getResponseStatusCode() {
        return getInt(1055764, -1);
    }

    public final void setResponseStatus(Integer status) {
        put(1055764, status);
    }

    public final void setResponseType(Integer type) {
        put(1055767, type);
    }

    /**
     * Status shown for a meeting after the viewer's answer: 3 accept and 5 tentative keep their
     * number (accepted, tentative), 4 decline or removal gives 6 (cancelled).
     */
    public static Integer responseStatusFor(int responseType) {
        // For example, 3 gives 3, 5 gives 5, and 4 or any other value gives 6.
        return new Integer(responseType == 3 || responseType == 5 ? responseType : 6);
    }

    public final MailAddress getOrganizer() {
        Object organizer = get(1055760);
        // Null when there is no organizer or it is not a ConnectorSettings.
        return organizer instanceof ConnectorSettings ? new MailAddress((ConnectorSettings) organizer) : null;
    }

    public final int getReminderMinutes(int def) {
        return getInt(1055756, def);
    }

    public final RecurrenceRule getRecurrence() {
        Object rule = get(1055769);
        // A raw ConnectorSettings is wrapped anew on each call and not stored back, so changes to
        // the result are not kept.
        if (rule == null || rule instanceof RecurrenceRule)
            return (RecurrenceRule) rule;
        return new RecurrenceRule((ConnectorSettings) rule);
    }

    public final ZoneInfo getTimeZoneInfo() {
        Object zone = get(1055771);
        if (zone == null || zone instanceof ZoneInfo)
            return (ZoneInfo) zone;
        return new ZoneInfo((ConnectorSettings) zone);
    }

    /** The organizer's part of a meeting, as mail shows it. */
    public final BodyData getBodyData() {
        Object organizer = get(1055760);
        return organizer instanceof ConnectorSettings ? new BodyData((ConnectorSettings) organizer) : null;
    }

    public final ObjectSet getExceptions() {
        return (ObjectSet) get(1055770);
    }

    public final int getExceptionCount() {
        ObjectSet exceptions = getExceptions();
        return exceptions != null ? exceptions.size() : 0;
    }

    /** The exception at the index as a Message; the stored entry is replaced by it. */
    public final Message getException(int index) {
        ObjectSet exceptions = getExceptions();
        // Null when there are no exceptions or the index is out of range.
        if (exceptions == null || index < 0 || index >= exceptions.size())
            return null;
        Object entry = exceptions.elementAt(index);
        if (!(entry instanceof Message)) {
            // Converted once and stored back, so later calls return the same object and changes to
            // it stay in the list.
            entry = new Message((ConnectorSettings) entry);
            exceptions.setElementAt(entry, index);
        }
        return (Message) entry;
    }

    /** The exception whose recurrence id (1055766) is the given occurrence time, or null. */
    public final Message findException(long recurTime) {
        // Matching uses Date.equals, so the occurrence time must agree to the millisecond.
        int index = indexOfException(new Date(recurTime));
        return index < 0 ? null : getException(index);
    }

    public final int indexOfException(Date recurrenceId) {
        // Searches from the end, so of duplicate recurrence ids the last wins; a null id never
        // matches.
        if (recurrenceId != null)
            for (int i = getExceptionCount() - 1; i >= 0; i--)
                if (recurrenceId.equals(((ConnectorSettings) getExceptions().elementAt(i)).getDate(1055766)))
                    return i;
        return -1;
    }

    public final void removeException(Date recurrenceId) {
        int index = indexOfException(recurrenceId);
        // An unknown recurrence id changes nothing.
        if (index >= 0)
            getExceptions().removeElementAt(index);
    }

    public final boolean isExcluded(Date occurrence) {
        Object excluded = get(1055768);
        // Vector.contains uses equals, so only an exact millisecond match counts; any other kind
        // of stored value means nothing is excluded.
        return excluded instanceof java.util.Vector && ((java.util.Vector) excluded).contains(occurrence);
    }
}
