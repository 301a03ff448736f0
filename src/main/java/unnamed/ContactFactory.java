/*
 * Builds a ContactRecord from a mail address, storing each field as a pair of empty properties and
 * a value.
 */
package unnamed;

/**
 * Builds phone-book contacts from mail addresses.
 */
public final class ContactFactory {
	public static ContactRecord fromAddress(MailAddress address) {
		ContactRecord c = new ContactRecord();
		String name = address.getName();
		if (name != null) {
			c.put(0, pair(name));
			ConnectorSettings parts = new ConnectorSettings();
			// The last space splits the trimmed name: "Anna Maria Berg" gives first "Anna Maria"
			// and last "Berg", and a single word becomes the first name with an empty last name.
			int sp = name.trim().lastIndexOf(' ');
			parts.put(1, sp > 0 ? name.trim().substring(0, sp) : name.trim());
			parts.put(0, sp > 0 ? name.trim().substring(sp + 1) : "");
			c.put(1, pair(parts));
		}
		c.put(5, pair(address.getAddress()));
		return c;
	}

	private static ObjectSet pair(Object value) {
		ObjectSet list = new ObjectSet();
		list.addElement(new ConnectorSettings());
		list.addElement(value);
		return list;
	}
}
