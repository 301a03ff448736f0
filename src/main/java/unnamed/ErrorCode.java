package unnamed;

/**
 * The kind of failure a ServiceException reports.
 */
public final class ErrorCode {
    /**
     * NONE has empty text.
     */
    public static final ErrorCode NONE = new ErrorCode(0, "NONE", "");
    public static final ErrorCode ABORTED = new ErrorCode(1, "ABORTED", "\u00d6verf\u00f6ringen avbr\u00f6ts.");
    public static final ErrorCode DISCONNECTED = new ErrorCode(2, "DISCONNECTED",
            "Anslutningen till servern br\u00f6ts.");
    public static final ErrorCode RETRY_EXHAUSTED = new ErrorCode(3, "RETRY_EXHAUSTED",
            "Det gick inte att skicka trots flera f\u00f6rs\u00f6k.");
    public static final ErrorCode SEND_FAILED = new ErrorCode(4, "SEND_FAILED",
            "Det gick inte att skicka till servern.");
    public static final ErrorCode SEND_TIMEOUT = new ErrorCode(5, "SEND_TIMEOUT", "Servern svarade inte i tid.");
    /**
     * {0} takes the server's error code, in the "{n}" form ErrorBuilder.format fills.
     */
    public static final ErrorCode SERVER_ERROR = new ErrorCode(6, "SERVER_ERROR", "Servern returnerade fel {0}.");
    public static final ErrorCode INTERNAL = new ErrorCode(7, "INTERNAL", "Ett internt fel uppstod.");

    /** The last error code a server answer carried; the account screen shows its resource text. */
    public static int code;

    /**
     * Values 0..7 must stay distinct, since equals and hashCode use value alone.
     */
    public final int value;
    public final String name;
    /** The text shown to the user; {0} is the server's error code. */
    final String text;

    private ErrorCode(int value, String name, String text) {
        this.value = value;
        this.name = name;
        this.text = text;
    }

    public boolean equals(Object o) {
        return o instanceof ErrorCode && ((ErrorCode) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return name;
    }
}
