package unnamed;

/**
 * The size information of a body or attachment: its full size and the size estimated for it.
 */
public final class DeviceInfo {
    public static final int FULL_SIZE = 1051698, ESTIMATED_SIZE = 1051704;

    private final ConnectorSettings props;

    public DeviceInfo(ConnectorSettings props) {
        this.props = props;
    }

    public int getFullSize() {
        // A missing map and a missing key both read as 0, so absent and zero sizes look the same.
        return props == null ? 0 : props.getInt(FULL_SIZE, 0);
    }

    public int getEstimatedSize() {
        return props == null ? 0 : props.getInt(ESTIMATED_SIZE, 0);
    }
}
