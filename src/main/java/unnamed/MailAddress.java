package unnamed;

/**
 * One mail address: a view on its property map (1 name, 2 address, 3 type, 4 flags), which is what the
 * message keeps in its recipient lists.
 */
public final class MailAddress {
	final ConnectorSettings props;

	public MailAddress() {
		this(new ConnectorSettings());
	}

	public MailAddress(int type, String address, String name, int flags) {
		this();
		// this() made a new empty map, so these puts never touch a shared one.
		props.put(3, new Integer(type));
		setAddress(address);
		setName(name);
		props.put(4, new Integer(flags));
	}

	public MailAddress(ConnectorSettings props) {
		this.props = props;
	}

	public String getAddress() {
		return props.getString(2, "");
	}

	public void setAddress(String address) {
		// null is stored as "", so the map never holds null under 2.
		props.put(2, address == null ? "" : address);
	}

	public String getName() {
		String name = props.getString(1, null);
		// An empty name reads as null, so toString shows the bare address. Name A with address b
		// gives "A <b>".
		return name == null || name.length() == 0 ? null : name;
	}

	/** The name, or the address when there is no name. */
	public String getDisplayName() {
		return getName() != null ? getName() : getAddress();
	}

	public void setName(String name) {
		props.put(1, name == null ? "" : name);
	}

	public String toString() {
		return getName() == null ? getAddress() : getName() + " <" + getAddress() + ">";
	}
}
