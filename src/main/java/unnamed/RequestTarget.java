/*
 * Immutable value naming a relay endpoint by user id, endpoint id and a capability byte; equality
 * needs all three to match.
 */
package unnamed;

/**
 * The relay endpoint address of an account: user id, endpoint id and push capabilities.
 */
public final class RequestTarget {
    private final int userId;
    private final int endpointId;
    private final byte pushCaps;

    public RequestTarget(int userId, int endpointId, byte pushCaps) {
        this.userId = userId;
        this.endpointId = endpointId;
        this.pushCaps = pushCaps;
    }

    public int getUserId() {
        return userId;
    }

    public int getEndpointId() {
        return endpointId;
    }

    public byte getPushCaps() {
        return pushCaps;
    }

    public boolean equals(Object o) {
        if (!(o instanceof RequestTarget)) {
            return false;
        }
        RequestTarget t = (RequestTarget) o;
        return t.userId == userId && t.endpointId == endpointId && t.pushCaps == pushCaps;
    }

    public int hashCode() {
        // pushCaps is left out of the hash while equality still checks it, so targets that differ
        // only there share a bucket; user 1, endpoint 2 hashes to 33.
        return userId * 31 + endpointId;
    }

    public String toString() {
        // A negative byte widens to int before printing, so (byte) -1 prints as ffffffff.
        return Integer.toHexString(userId) + "-" + Integer.toHexString(endpointId) + "-" + Integer.toHexString(pushCaps);
    }
}
