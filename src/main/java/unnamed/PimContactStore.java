/*
 * Maps between the phone's JSR-75 contact list and ContactRecord maps. Each operation opens the
 * list itself and closes it in finally, read-write for add and remove and read-only for reads, so
 * no list stays open between calls. Lookups walk every contact comparing UIDs. toRecord turns a
 * contact into a record of name, nickname, phones, e-mails and UID; addContact does the reverse
 * and writes back the new UID. Every non-private method is synchronized on the store.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;

/**
 * The phone book (JSR-75 contact list) as contacts in the ContactRecord layout, found by the UID
 * the phone gives each contact (key 4098).
 */
final class PimContactStore {
    /**
     * Parallel arrays: PHONE_TYPES[t] is the record's type name for the PIM attribute
     * PHONE_ATTRS[t], used in both directions.
     */
    private static final String[] PHONE_TYPES = { "FAX", "HOME", "CELL", "PAGER", "WORK" };
    private static final int[] PHONE_ATTRS = { Contact.ATTR_FAX, Contact.ATTR_HOME, Contact.ATTR_MOBILE,
            Contact.ATTR_PAGER, Contact.ATTR_WORK };

    /** Stores the contact in the phone book and puts the UID the phone gave it under 4098. */
    final synchronized Result addContact(ContactRecord record) {
        ContactList list = null;
        try {
            list = PimUtil.openContacts(true);
            Contact contact = list.createContact();
            Object name = ContactCodec.pairValue(record, 0);
            ConnectorSettings parts = (ConnectorSettings) ContactCodec.pairValue(record, 1);
            // Without a formatted name, one is built from part 1, a space and part 0, then trimmed
            // so a missing part leaves no stray space; for example, parts "Doe" and "Jane" give
            // "Jane Doe".
            if (name == null && parts != null)
                name = (parts.getString(1, "") + " " + parts.getString(0, "")).trim();
            if (name != null)
                contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, name.toString());
            Object nickname = ContactCodec.pairValue(record, 3);
            if (nickname != null)
                contact.addString(Contact.NICKNAME, Contact.ATTR_NONE, nickname.toString());
            ObjectSet phones = record.getList(4);
            // Phones are a flat list of pairs: the even index holds a properties map whose key 0
            // lists type names, and the odd index holds the number. Starting at 1 and stepping by
            // 2 reads each pair and ignores an odd trailing element.
            for (int i = 1; phones != null && i < phones.size(); i += 2)
                contact.addString(Contact.TEL, phoneAttributes(((ConnectorSettings) phones.elementAt(i - 1)).getList(0)),
                        String.valueOf(phones.elementAt(i)));
            ObjectSet mails = record.getList(5);
            for (int i = 1; mails != null && i < mails.size(); i += 2)
                contact.addString(Contact.EMAIL, Contact.ATTR_NONE, String.valueOf(mails.elementAt(i)));
            // The UID is read only after commit, once the implementation has given the saved
            // contact its UID.
            contact.commit();
            record.put(4098, contact.getString(Contact.UID, 0));
            return Result.OK;
        } catch (Exception e) {
            Logger.warn("PIM contact add failed", e);
            return Result.FAILURE;
        } finally {
            close(list);
        }
    }

    final synchronized ContactRecord getContact(String uid) {
        ContactList list = null;
        try {
            list = PimUtil.openContacts(false);
            Contact contact = find(list, uid);
            // Null when no contact has this UID.
            return contact != null ? toRecord(contact) : null;
        } catch (PIMException e) {
            Logger.warn("PIM contact read failed", e);
            return null;
        } finally {
            close(list);
        }
    }

    final synchronized void removeContact(String uid) {
        ContactList list = null;
        try {
            list = PimUtil.openContacts(true);
            Contact contact = find(list, uid);
            if (contact != null)
                list.removeContact(contact);
        } catch (PIMException e) {
            Logger.warn("PIM contact remove failed", e);
        } finally {
            close(list);
        }
    }

    /** True when the phone book holds the contact's UID or, for a contact without one, its e-mail address. */
    final synchronized boolean contains(ContactRecord record) {
        String uid = record.getString(4098, null);
        if (uid != null)
            return getContact(uid) != null;
        // Without a UID, every phone-book contact is loaded and compared by address, so the cost
        // grows with the phone book.
        for (ElementArray all = get(); all.hasNext();)
            if (ContactSelection.sharesAddress((ContactRecord) all.next(), record))
                return true;
        return false;
    }

    /** All contacts of the phone book. */
    final synchronized ElementArray get() {
        Vector records = new Vector();
        ContactList list = null;
        try {
            list = PimUtil.openContacts(false);
            for (Enumeration e = list.items(); e.hasMoreElements();)
                records.addElement(toRecord((Contact) e.nextElement()));
        } catch (PIMException e) {
            // On a read error, the contacts read so far are returned, possibly none.
            Logger.warn("PIM contact list read failed", e);
        } finally {
            close(list);
        }
        return new ElementArray(records.elements());
    }

    /**
     * Linear scan in which contacts without a UID are skipped and the first match wins.
     */
    private static Contact find(ContactList list, String uid) throws PIMException {
        for (Enumeration e = list.items(); e.hasMoreElements();) {
            Contact contact = (Contact) e.nextElement();
            if (contact.countValues(Contact.UID) > 0 && contact.getString(Contact.UID, 0).equals(uid))
                return contact;
        }
        return null;
    }

    private static ContactRecord toRecord(Contact contact) {
        ContactRecord record = new ContactRecord();
        // Name and nickname are stored as two-element lists of an empty properties map and the
        // value.
        if (contact.countValues(Contact.FORMATTED_NAME) > 0)
            record.put(0, pair(new ConnectorSettings(), contact.getString(Contact.FORMATTED_NAME, 0)));
        if (contact.countValues(Contact.NICKNAME) > 0)
            record.put(3, pair(new ConnectorSettings(), contact.getString(Contact.NICKNAME, 0)));
        ObjectSet phones = new ObjectSet();
        for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
            ObjectSet types = new ObjectSet();
            // Each attribute bit known to PHONE_ATTRS adds its type name, so a number marked
            // mobile and work gets CELL and WORK; other bits are dropped.
            int attributes = contact.getAttributes(Contact.TEL, i);
            for (int t = 0; t < PHONE_ATTRS.length; t++)
                if ((attributes & PHONE_ATTRS[t]) != 0)
                    types.add(PHONE_TYPES[t]);
            ConnectorSettings props = new ConnectorSettings();
            props.put(0, types);
            phones.add(props);
            phones.add(contact.getString(Contact.TEL, i));
        }
        // Keys 4 and 5 are set only when there is at least one value, so an empty list is never
        // stored.
        if (!phones.isEmpty())
            record.put(4, phones);
        ObjectSet mails = new ObjectSet();
        for (int i = 0; i < contact.countValues(Contact.EMAIL); i++) {
            mails.add(new ConnectorSettings());
            mails.add(contact.getString(Contact.EMAIL, i));
        }
        if (!mails.isEmpty())
            record.put(5, mails);
        record.put(4098, contact.getString(Contact.UID, 0));
        return record;
    }

    private static ObjectSet pair(ConnectorSettings props, Object value) {
        ObjectSet pair = new ObjectSet(2);
        pair.add(props);
        pair.add(value);
        return pair;
    }

    /**
     * Null types give ATTR_NONE; each known type name ORs in its attribute.
     */
    private static int phoneAttributes(ObjectSet types) {
        int attributes = Contact.ATTR_NONE;
        for (int t = 0; t < PHONE_TYPES.length; t++)
            if (types != null && types.contains(PHONE_TYPES[t]))
                attributes |= PHONE_ATTRS[t];
        return attributes;
    }

    /**
     * Close errors are logged, not thrown, so the finally blocks never replace an operation's
     * result.
     */
    private static void close(ContactList list) {
        if (list != null) {
            try {
                list.close();
            } catch (PIMException e) {
                Logger.warn("PIM contact list close failed", e);
            }
        }
    }
}
