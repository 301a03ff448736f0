// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven Central jar serves.
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();

    void removeContact(Contact item) throws PIMException;
}
