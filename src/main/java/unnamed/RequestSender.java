package unnamed;

/**
 * Sends requests: one to a target and service with a method, and one info request by type. Each
 * returns a Result.
 */
public interface RequestSender {
    public Result sendRequest(RequestTarget target, byte serviceId, Object data,
                              short method, ConnectorSettings settings);

    public Result sendInfoRequest(Object data, short type,
                                  ConnectorSettings settings);
}
