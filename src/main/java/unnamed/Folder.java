/*
 * Holds one folder's identity, unread counter and an index of its mails as two parallel vectors,
 * timestamps and headerIds. The same position in both describes the same mail, and times run from
 * newest to oldest. addHeader keeps that order as it inserts, removeHeader finds mails by id, and
 * the oldest mail is always the last element. serialize and deserialize share one fixed field
 * order: the fixed fields, then a count and that many time/id pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A mail folder (store 1): name, counters and the index of its headers, newest first.
 * Ids: 1 inbox, 2 outbox, 4 drafts, 5 sent; other ids are user folders.
 */
public final class Folder extends StreamRecord {
	/**
	 * Only isFull compares against this cap; addHeader inserts past it, so callers check first.
	 */
	static final int MAX_MESSAGES = 200;

	public int storeId = -1;
	public short id;
	public short parentId;
	public short type;
	public boolean isNew = true;
	public boolean defaultFolder;
	public boolean synced = true;
	public int unreadCount;
	private String name = "";
	public final Vector timestamps = new Vector();
	/**
	 * Parallel to timestamps: index i in both vectors is the same mail, so every insert or remove
	 * touches both.
	 */
	public final Vector headerIds = new Vector();

	public Folder() {
	}

	public Folder(int storeId, short id, short parentId) {
		this.storeId = storeId;
		this.id = id;
		this.parentId = parentId;
		this.type = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Null becomes empty so that serialize's writeUTF always gets a string.
		this.name = name == null ? "" : name;
	}

	public int getMessageCount() {
		return headerIds.size();
	}

	public boolean isFull() {
		return headerIds.size() >= MAX_MESSAGES;
	}

	/** True when every stored mail is newer than the given time, so a mail of that time would be the oldest. */
	public boolean hasNewerThan(long time) {
		// The last element holds the oldest time; an empty folder answers false.
		return !timestamps.isEmpty() && ((Long) timestamps.lastElement()).longValue() > time;
	}

	public int getOldestId() {
		return headerIds.isEmpty() ? -1 : ((Integer) headerIds.lastElement()).intValue();
	}

	public int getHeaderIdAt(int pos) {
		return ((Integer) headerIds.elementAt(pos)).intValue();
	}

	public int indexOf(int headerId) {
		for (int i = 0; i < headerIds.size(); i++) {
			if (((Integer) headerIds.elementAt(i)).intValue() == headerId) return i;
		}
		return -1;
	}

	/** Inserts the header in time order, newest first; unread also counts it as unread. */
	public void addHeader(long time, int headerId, boolean unread) {
		int pos = 0;
		while (pos < timestamps.size() && ((Long) timestamps.elementAt(pos)).longValue() >= time) pos++;
		timestamps.insertElementAt(new Long(time), pos);
		headerIds.insertElementAt(new Integer(headerId), pos);
		if (unread) incrementUnread();
	}

	public void removeHeader(long time, int headerId, boolean unread) {
		int pos = indexOf(headerId);
		// An unknown id changes nothing, not even the unread count.
		if (pos < 0) return;
		timestamps.removeElementAt(pos);
		headerIds.removeElementAt(pos);
		if (unread) decrementUnread();
	}

	public void incrementUnread() {
		unreadCount++;
	}

	public void decrementUnread() {
		// Decrementing stops at zero.
		if (unreadCount > 0) unreadCount--;
	}

	public void serialize(DataOutputStream out) throws IOException {
		out.writeInt(storeId);
		out.writeShort(id);
		out.writeShort(parentId);
		out.writeShort(type);
		out.writeBoolean(defaultFolder);
		out.writeBoolean(synced);
		out.writeInt(unreadCount);
		out.writeUTF(name);
		out.writeInt(headerIds.size());
		for (int i = 0; i < headerIds.size(); i++) {
			out.writeLong(((Long) timestamps.elementAt(i)).longValue());
			out.writeInt(((Integer) headerIds.elementAt(i)).intValue());
		}
	}

	public void deserialize(DataInputStream in) throws IOException {
		storeId = in.readInt();
		id = in.readShort();
		parentId = in.readShort();
		type = in.readShort();
		defaultFolder = in.readBoolean();
		synced = in.readBoolean();
		unreadCount = in.readInt();
		name = in.readUTF();
		isNew = false;
		// Cleared first, so reading a stream into a used object does not append to its old
		// entries.
		timestamps.removeAllElements();
		headerIds.removeAllElements();
		for (int n = in.readInt(); n > 0; n--) {
			timestamps.addElement(new Long(in.readLong()));
			headerIds.addElement(new Integer(in.readInt()));
		}
	}

	public String asString() {
		return id + ":" + name;
	}

	public boolean isEqualTo(Streamable other) {
		return other instanceof Folder && ((Folder) other).id == id;
	}
}
