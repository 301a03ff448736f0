package unnamed;

/**
 * View on the local meta keys of a mail or folder: 1051673 folder id (status), 1051674 item type (101 mail),
 * 1051675 direction (0 in, 1 out), 1051676 priority, 1051677 flags. A view on a mail writes through to it.
 */
public final class ItemInfo {
	final ConnectorSettings props;

	public ItemInfo() {
		// A standalone view on a fresh map.
		props = new ConnectorSettings();
	}

	public ItemInfo(DeviceHolder mail) {
		// Shares the mail's map, so every setter writes into the mail.
		props = mail;
	}

	public ItemInfo(Folder folder) {
		// Copies the folder's id and type once; later changes to the folder are not seen.
		this();
		setStatus(folder.id);
		setType(folder.type);
	}

	public short getStatus() {
		// -1 when unset. The stored int is narrowed to a short.
		return (short) props.getInt(1051673, -1);
	}

	public void setStatus(short folderId) {
		props.put(1051673, new Integer(folderId));
	}

	public void setType(short type) {
		props.put(1051674, new Integer(type));
	}

	public void setDirection(short direction) {
		props.put(1051675, new Integer(direction));
	}

	public void setPriority(short priority) {
		props.put(1051676, new Integer(priority));
	}

	public short getFlags() {
		return (short) props.getInt(1051677, 0);
	}

	public void setFlags(int flags) {
		props.put(1051677, new Integer(flags));
	}
}
