package unnamed;

/**
 * Merges a new local change into one still queued for the same item: an item the server has not
 * seen yet (queued add) stays an add with the newest data, or is dropped when it is deleted again;
 * otherwise the newer change replaces the queued one.
 */
final class Provider implements ChangeMerger {

    public boolean merge(ItemChange queued, ItemChange incoming, ItemChange[] out, boolean queuedFailed) {
        int op = incoming.getOperation();
        // A queued operation 1 is an add. Operations 3 and 6 cancel it, and the other operations
        // keep it an add with the new data.
        if (queued.getOperation() == 1) {
            if (op == 3 || op == 6) {
                // A null result drops both changes.
                out[0] = null;
                return true;
            }
            incoming.setOperation(1);
        }
        out[0] = incoming;
        return true;
    }
}
