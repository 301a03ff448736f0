package unnamed;

/**
 * The user's profile as the contact search sees it: the accounts mail can be sent from and the
 * contacts picked recently.
 */
public final class AccountInfo {
    private final ObjectSet contacts = new ObjectSet();

    public ObjectSet getEntries() {
        return AccountManager.getAccountList().getAccounts();
    }

    public ObjectSet getContacts() {
        return contacts;
    }

    /** Puts a picked contact first, once. */
    public void addContact(Object contact) {
        // Removing the contact first keeps it listed once, so picking it again only moves it to
        // the front.
        contacts.removeElement(contact);
        contacts.insertElementAt(contact, 0);
    }
}
