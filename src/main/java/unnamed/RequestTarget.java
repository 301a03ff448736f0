package unnamed;

/**
 * The relay endpoint address of an account: user id, endpoint id and push capabilities.
 */
public final class RequestTarget {
    private final int id1;
    private final int id2;
    private final byte id3;

    public RequestTarget(int id1, int id2, byte id3) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public int getId1() {
        return id1;
    }

    public int getId2() {
        return id2;
    }

    public byte getId3() {
        return id3;
    }

    public boolean equals(Object o) {
        if (!(o instanceof RequestTarget)) {
            return false;
        }
        RequestTarget t = (RequestTarget) o;
        return t.id1 == id1 && t.id2 == id2 && t.id3 == id3;
    }

    public int hashCode() {
        // id3 is left out; targets that are equal still share a hash, as equals requires.
        return id1 * 31 + id2;
    }

    public String toString() {
        // 255, 16, 1 prints "ff-10-1"; a negative id3 is sign-extended to 8 hex digits.
        return Integer.toHexString(id1) + "-" + Integer.toHexString(id2) + "-" + Integer.toHexString(id3);
    }
}
