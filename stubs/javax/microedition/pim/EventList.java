// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven Central jar serves.
package javax.microedition.pim;

public interface EventList extends PIMList {
    Event createEvent();

    void removeEvent(Event item) throws PIMException;
}
