package unnamed;

/**
 * Merges a newly logged change into a queued change of the same item. out[0] receives the change
 * to keep, or null to drop both. Returns true when the two were merged.
 */
public interface ChangeMerger {
    /**
     * out needs at least one element to receive the kept change.
     */
    boolean merge(ItemChange queued, ItemChange incoming, ItemChange[] out, boolean queuedFailed);
}
