package unnamed;

/**
 * Summary of a meeting's attendee list (property 1055762): key 1 holds the number of attendees the
 * meeting has in all, of which the item may carry only the first ones.
 */
final class AttendeeSummary {
    private final ConnectorSettings props;

    AttendeeSummary(ConnectorSettings props) {
        this.props = props;
    }

    /**
     * 0 when the summary carries no count.
     */
    final int getTotal() {
        return props.getInt(1, 0);
    }
}
