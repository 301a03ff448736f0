/*
 * Renders a ContactRecord as a vCard 2.1 block with CRLF line ends. Lists stored as [properties,
 * value] pairs are read through pairValue, and phone and mail lists are walked two slots at a
 * time. Every text value passes through escape before it is written.
 */
package unnamed;

/**
 * Writes a contact as vCard 2.1 text.
 */
final class ContactCodec {
    private ContactCodec() {
    }

    static String toVCard(ContactRecord contact) {
        StringBuffer sb = new StringBuffer("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        Object name = pairValue(contact, 0);
        ConnectorSettings parts = (ConnectorSettings) pairValue(contact, 1);
        // Slot 0 of the parts holds the last name and slot 1 the first, so N: is written as
        // last;first.
        if (parts != null)
            sb.append("N:").append(escape(parts.getString(0, ""))).append(';')
                    .append(escape(parts.getString(1, ""))).append("\r\n");
        if (name != null)
            sb.append("FN:").append(escape(name.toString())).append("\r\n");
        Object nickname = pairValue(contact, 3);
        if (nickname != null)
            sb.append("NICKNAME:").append(escape(nickname.toString())).append("\r\n");
        ObjectSet phones = contact.getList(4);
        // The list stores properties and value alternately, so i visits the values at 1, 3, 5 and
        // reads each one's properties at i-1.
        for (int i = 1; phones != null && i < phones.size(); i += 2) {
            sb.append("TEL");
            ObjectSet types = ((ConnectorSettings) phones.elementAt(i - 1)).getList(0);
            // Each type in the properties' list 0 becomes a parameter, so types [CELL, HOME] give
            // TEL;CELL;HOME:number.
            for (int t = 0; types != null && t < types.size(); t++)
                sb.append(';').append(types.elementAt(t));
            sb.append(':').append(escape(String.valueOf(phones.elementAt(i)))).append("\r\n");
        }
        ObjectSet mails = contact.getList(5);
        // Only the address values are written; the properties at the even slots are skipped.
        for (int i = 1; mails != null && i < mails.size(); i += 2)
            sb.append("EMAIL;INTERNET:").append(escape(String.valueOf(mails.elementAt(i)))).append("\r\n");
        String uid = contact.getString(4098, null);
        if (uid != null)
            sb.append("UID:").append(escape(uid)).append("\r\n");
        return sb.append("END:VCARD\r\n").toString();
    }

    /** The value of the first [properties, value] pair at the key, or null. */
    static Object pairValue(ConnectorSettings contact, int key) {
        ObjectSet pair = contact.getList(key);
        return pair != null && pair.size() > 1 ? pair.elementAt(1) : null;
    }

    /**
     * ';', ',' and '\' get a backslash, a newline becomes the two characters \n, and CR is
     * dropped, so "a;b\r\nc" turns into a\;b\nc.
     */
    private static String escape(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ';' || c == ',' || c == '\\')
                sb.append('\\');
            if (c == '\n')
                sb.append("\\n");
            else if (c != '\r')
                sb.append(c);
        }
        return sb.toString();
    }
}
