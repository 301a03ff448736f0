package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

/**
 * A phone-book contact found for a mail address, with the list it was read from (open until released).
 */
public final class NativeContact {
	final ContactList list;
	final Contact contact;

	NativeContact(ContactList list, Contact contact) {
		this.list = list;
		this.contact = contact;
	}

	public String getName() {
		// Null when the contact has no formatted name; only the first value is read.
		return contact.countValues(Contact.FORMATTED_NAME) > 0 ? contact.getString(Contact.FORMATTED_NAME, 0) : null;
	}
}
