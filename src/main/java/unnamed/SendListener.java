package unnamed;

/**
 * Told how a packet sent with a token ended: acknowledged, refused with a status, or timed out.
 */
public interface SendListener {
    void onSendSucceeded(RequestTarget destination, Object token);

    void onSendFailed(RequestTarget destination, Object token, byte status);

    void onSendTimeout(RequestTarget destination, Object token);
}
