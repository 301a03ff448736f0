package unnamed;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Access to the phone's PIM lists (JSR-75).
 */
final class PimUtil {
    private PimUtil() {
    }

    /**
     * READ_ONLY unless write is set, so a list opened for reading cannot add or change events.
     */
    static EventList openEvents(boolean write) throws PIMException {
        return (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, write ? PIM.READ_WRITE : PIM.READ_ONLY);
    }

    static ContactList openContacts(boolean write) throws PIMException {
        return (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, write ? PIM.READ_WRITE : PIM.READ_ONLY);
    }

    /** A search template matching the events whose field contains the text. */
    static Event findEvent(EventList list, int field, String text) {
        // Not committed to the list; the event only serves as a pattern to pass to a search.
        Event template = list.createEvent();
        template.addString(field, Event.ATTR_NONE, text);
        return template;
    }

    /** "summary, start ms" of an event for the log, after the prefix when one is given. */
    static String describeEvent(Event event, Object prefix) {
        StringBuffer sb = new StringBuffer();
        if (prefix != null)
            sb.append(prefix).append(": ");
        if (event == null)
            return sb.append("null").toString();
        // Either field may be absent, so countValues is checked before index 0 is read.
        sb.append(event.countValues(Event.SUMMARY) > 0 ? event.getString(Event.SUMMARY, 0) : "<no summary>");
        if (event.countValues(Event.START) > 0)
            sb.append(", ").append(event.getDate(Event.START, 0));
        return sb.toString();
    }
}
