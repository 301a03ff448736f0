package unnamed;

import java.util.Date;

/**
 * The index entry of one calendar event occurrence: its time span, subject and native event id.
 */
public class EventDigest {

    final long start;
    final long end;
    final String subject;
    final int nativeId;

    EventDigest(long start, long end, String subject, int nativeId) {
        this.start = start;
        this.end = end;
        this.subject = subject;
        this.nativeId = nativeId;
    }

    /**
     * Reads start (1055749), end (1055773) and subject (1055745) of the event.
     */
    EventDigest(ConnectorSettings event, int nativeId) {
        // Subject stays null when the event has none; toString then prints "null".
        this(time(event.getDate(1055749)), time(event.getDate(1055773)), event.getString(1055745, null), nativeId);
    }

    private static long time(Date date) {
        // A missing date reads as 0, the epoch.
        return date == null ? 0 : date.getTime();
    }

    public String toString() {
        return appendDetails(new StringBuffer("EventDigest[")).append(']').toString();
    }

    /**
     * Subclasses append their fields here; toString adds the brackets.
     */
    protected StringBuffer appendDetails(StringBuffer buf) {
        return buf.append("id: ").append(nativeId).append(", start: ").append(start).append(", end: ").append(end)
                .append(", subject: ").append(subject);
    }
}
