package unnamed;

/**
 * The organizer part of a meeting request carried in a mail (1 name, 2 address).
 */
public final class BodyData {
	private final ConnectorSettings props;

	public BodyData(ConnectorSettings props) {
		this.props = props;
	}

	/** The organizer's address. */
	public String getAddress() {
		// Null when the bag holds no value under 2.
		return props.getString(2, null);
	}
}
