package unnamed;

/**
 * Requests to the relay's resource service (7): resource info and the upgrade check are sent
 * to its address and answered by token.
 */
public final class ResourceRequest {
    public static final short SERVICE = 7;
    static final int K_SUBTAG = 1, K_BRAND = 2, K_VARIANT = 3, K_TYPES = 4;

    /** The resource service is the relay's own, addressed without an account endpoint. */
    public final RequestTarget id = new RequestTarget(0, 0, (byte) 0);

    /**
     * Keys 1 to 4 carry subtag, brand, variant and types. The returned Result is only what
     * sendQuery reports; the answer itself comes back matched to token.
     */
    public Result request(Object token, String subtag, String brand, String variant, ObjectSet types) {
        ConnectorSettings query = new ConnectorSettings();
        query.put(K_SUBTAG, subtag);
        query.put(K_BRAND, brand);
        query.put(K_VARIANT, variant);
        query.put(K_TYPES, types);
        return TaskScheduler.getConnectionManager().sendQuery((byte) 0, id, SERVICE, (short) 0, query,
                TaskScheduler.getInstance(), token);
    }
}
