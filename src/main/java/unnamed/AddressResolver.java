/*
 * Opens the phone book read-only for each lookup. On a match the list stays open inside the
 * returned NativeContact and must be closed later with release.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Looks recipients up in the phone book; a recipient without a display name takes the contact's name.
 */
public final class AddressResolver {
	public static NativeContact resolve(MailAddress address) {
		ContactList list = null;
		try {
			list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			for (Enumeration e = list.items(); e.hasMoreElements();) {
				Contact c = (Contact) e.nextElement();
				for (int i = 0; i < c.countValues(Contact.EMAIL); i++) {
					// Every e-mail value of each contact is compared case-insensitively, and the
					// first match wins.
					if (c.getString(Contact.EMAIL, i).equalsIgnoreCase(address.getAddress())) {
						NativeContact nc = new NativeContact(list, c);
						if (address.getName() == null && nc.getName() != null) address.setName(nc.getName());
						return nc;
					}
				}
			}
		} catch (Exception e) {
			Logger.debug("Contact lookup failed for " + address.getAddress(), e);
		}
		// Reached only when nothing matched or the lookup threw, so the list is closed here before
		// returning null.
		close(list);
		return null;
	}

	public static void release(NativeContact contact) {
		if (contact != null) close(contact.list);
	}

	private static void close(ContactList list) {
		try {
			if (list != null) list.close();
		} catch (Exception ignore) {
		}
	}
}
