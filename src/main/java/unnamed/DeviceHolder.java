/*
 * Presents one mail's property map through typed accessors: getters read a key constant with a
 * default, setters put the value back, and recipient, reply-to and attachment lists are Vectors
 * stored under their own keys. Address lists hold MailAddress property maps, and getters wrap each
 * map in a new MailAddress.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * Body and properties of one mail (store 3), as it travels in a sync package.
 * Recipient lists hold the property maps of MailAddress; attachments hold FileAttachment maps.
 */
public class DeviceHolder extends SyncEntry {
	/**
	 * The To, Cc and Bcc lists sit at TO, TO + 1 and TO + 2, so the address methods reach them by
	 * adding the list number to TO.
	 */
	static final int SUBJECT = 1054721, DATE = 1054723, UNREAD = 1054724, SENDER = 1054725, TO = 1054726,
			REPLY_TO = 1054729, BODY = 1054730, ATTACHMENTS = 1054731, BODY_INFO = 1054733,
			CONVERSATION = 1054734, FOLDER_FLAG = 1054735, SOURCE_REVISION = 1054737, REPLY_TYPE = 1054738,
			FLAG = 1054752;

	public DeviceHolder() {
	}

	public DeviceHolder(ItemInfo info) {
		setAll(info.props);
	}

	public DeviceHolder(ConnectorSettings entry) {
		if (entry != null) setAll(entry);
	}

	public final String getBody() {
		return getString(BODY, null);
	}

	public final void setBody(String body) {
		// Null is stored as an empty string, so the key stays present.
		put(BODY, body == null ? "" : body);
	}

	public final String getSubject() {
		return getString(SUBJECT, null);
	}

	public final void setSubject(String subject) {
		put(SUBJECT, subject == null ? "" : subject);
	}

	public final Date getDate() {
		return (Date) get(DATE);
	}

	public final void setDate(Date date) {
		if (date == null) remove(DATE);
		else put(DATE, date);
	}

	public final MailAddress getSender() {
		ConnectorSettings s = (ConnectorSettings) get(SENDER);
		// With no sender stored, an empty MailAddress is returned instead of null.
		return s == null ? new MailAddress() : new MailAddress(s);
	}

	public final void setFrom(MailAddress from) {
		put(SENDER, from.props);
	}

	/**
	 * With create set, a missing list is made as an ObjectSet and stored, so later calls get the
	 * same list; readers pass false so reading never adds an empty entry.
	 */
	private Vector list(int key, boolean create) {
		Vector v = (Vector) get(key);
		if (v == null && create) {
			v = new ObjectSet();
			put(key, v);
		}
		return v;
	}

	/** t: 0 To, 1 Cc, 2 Bcc. */
	public final int getAddressCount(int t) {
		Vector v = list(TO + t, false);
		return v == null ? 0 : v.size();
	}

	public final MailAddress getRecipient(int t, int i) {
		// Only valid for i below getAddressCount(t), since the list is fetched without being
		// created.
		return new MailAddress((ConnectorSettings) list(TO + t, false).elementAt(i));
	}

	public final void addAddress(int t, MailAddress a) {
		list(TO + t, true).addElement(a.props);
	}

	public final int getReplyCount() {
		Vector v = list(REPLY_TO, false);
		return v == null ? 0 : v.size();
	}

	public final MailAddress getReplyAddress(int i) {
		return new MailAddress((ConnectorSettings) list(REPLY_TO, false).elementAt(i));
	}

	public final void setReplyTo(MailAddress a) {
		Vector v = list(REPLY_TO, true);
		// Clearing first leaves exactly one reply-to address, so getReplyCount returns 1 after
		// this call.
		v.removeAllElements();
		v.addElement(a.props);
	}

	public final ObjectSet getAttachmentList() {
		return (ObjectSet) get(ATTACHMENTS);
	}

	public final void setAttachments(ObjectSet list) {
		put(ATTACHMENTS, list);
	}

	public final boolean isMultipart() {
		return containsKey(BODY_INFO);
	}

	public final DeviceInfo getBodyInfo() {
		return new DeviceInfo(getProperty(BODY_INFO));
	}

	public final boolean hasProperty(int key) {
		return containsKey(key);
	}

	public final ConnectorSettings getProperty(int key) {
		return (ConnectorSettings) get(key);
	}

	public final void setConversation(int id) {
		put(CONVERSATION, new Integer(id));
	}

	public final void setFolderFlag(int flag) {
		put(FOLDER_FLAG, new Integer(flag));
	}

	public final void setOutbound(boolean outbound) {
		new ItemInfo(this).setDirection((short) (outbound ? 1 : 0));
	}

	/** 1 outbound, 3 flagged, else 0. */
	public final int getType() {
		// The flag wins over the stored value: a flagged outbound mail reports 3.
		if (getBoolean(FLAG, false)) return 3;
		return getInt(1051675, 0);
	}

	public final boolean isUnread() {
		// A mail with no read state counts as unread.
		return getBoolean(UNREAD, true);
	}

	public final void setRead(boolean read) {
		setUnread(!read);
	}

	public final void setUnread(boolean unread) {
		put(UNREAD, unread ? Boolean.TRUE : Boolean.FALSE);
	}

	public final void setFlag(boolean flagged) {
		put(FLAG, flagged ? Boolean.TRUE : Boolean.FALSE);
	}

	/** True when this entry carries a read state (a change from the server). */
	public final boolean isChanged() {
		return containsKey(UNREAD);
	}

	public final ItemInfo getFlags() {
		return new ItemInfo(this);
	}

	public final void setFlags(ItemInfo info) {
		// Skips the copy when info already wraps this map, as the ItemInfo from getFlags does.
		if (info.props != this) setAll(info.props);
	}

	public final void setSourceRevision(int revision) {
		put(SOURCE_REVISION, new Integer(revision));
	}

	public final int getMessageId() {
		return getInt(SOURCE_REVISION, -1);
	}

	public final void setReplyType(int type) {
		put(REPLY_TYPE, new Integer(type));
	}

	public final int getOriginalAction() {
		return getInt(REPLY_TYPE, 0);
	}

	/** Drops the local-only folder key before the mail is handed to the sync engine. */
	public final void finishReading() {
		remove(1051673);
	}
}
