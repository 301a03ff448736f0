/*
 * Status values are compared by their int code, not by identity: equals and hashCode use only the
 * code, so new Result(2) equals NOT_FOUND. The static tests sort any code into an error, a
 * non-error state or a transport failure. fromByte turns an ack's status byte into a transport
 * result, and getTransportCode gets that byte back. isRetryable combines every transport failure
 * with a fixed set of errors.
 */
package unnamed;

/**
 * A status value. Codes below 256 are errors (0 is OK), codes from 256 are non-error states, and codes
 * TRANSPORT | status byte are transport-level failures reported by a packet ack.
 */
public final class Result {

    /**
     * 0x100 is 256, so 0 to 255 are error codes and 256 upward are not.
     */
    private static final int INFO = 0x100;
    /**
     * A transport result is 0x1000 (4096) with the status byte in its low eight bits.
     */
    private static final int TRANSPORT = 0x1000;

    public static final Result OK = new Result(0);
    public static final Result FAILURE = new Result(1);
    public static final Result NOT_FOUND = new Result(2);
    public static final Result NOT_FOUND_FOLDER = new Result(3);
    public static final Result INVALID = new Result(4);
    public static final Result DEFERRED = new Result(5);
    public static final Result OBSOLETE = new Result(6);
    public static final Result DISSOCIATED = new Result(7);
    public static final Result CONFLICT = new Result(8);
    public static final Result DUPLICATE = new Result(9);
    public static final Result UNKNOWN = new Result(10);
    public static final Result UNKNOWN_ITEM = new Result(11);
    public static final Result NOT_SUPPORTED = new Result(12);
    public static final Result NOT_APPLICABLE = new Result(13);
    public static final Result NOT_ALLOWED = new Result(14);
    public static final Result BLOCKED = new Result(15);
    public static final Result LIMIT_REACHED = new Result(16);
    public static final Result FOLDER_FULL = new Result(17);
    public static final Result TOO_LOW = new Result(18);
    public static final Result TOO_HIGH = new Result(19);
    public static final Result ROAMING = new Result(20);
    public static final Result CANCELED = new Result(21);
    public static final Result RETRY = new Result(22);
    public static final Result NO_CONNECTION = new Result(23);
    public static final Result DELIVERY_FAILED = new Result(24);
    public static final Result IO_ERROR = new Result(25);
    public static final Result READ_FAILED = new Result(26);
    public static final Result WRITE_FAILED = new Result(27);
    public static final Result SERIALIZATION_ERROR = new Result(28);
    public static final Result DESERIALIZATION_ERROR = new Result(29);

    public static final Result FINISHED = new Result(INFO);
    public static final Result IGNORED = new Result(INFO + 1);
    public static final Result NOTHING = new Result(INFO + 2);
    public static final Result SAVED = new Result(INFO + 3);
    public static final Result PENDING = new Result(INFO + 4);
    public static final Result IN_PROGRESS = new Result(INFO + 5);
    public static final Result NEW_ITEM = new Result(INFO + 6);
    public static final Result CONFLICT_RESOLVED = new Result(INFO + 7);

    /**
     * 0x1013, the value that fromByte((byte) 19) builds, so the two are equal.
     */
    public static final Result CONNECTION_LOST = new Result(TRANSPORT | 19);

    private final int code;

    public Result(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static boolean isError(Result r) {
        // Zero is never an error, and nor is null. A negative code or any code below 256 is an
        // error. From 256 up, only transport codes count: 0x1013 is an error, but 0x105 and 0x2000
        // are not.
        return r != null && r.code != 0 && (r.code < INFO || isTransportError(r));
    }

    public static boolean isSuccess(Result r) {
        // Null is neither a success nor an error.
        return r != null && !isError(r);
    }

    public static boolean isTransportError(Result r) {
        // Clearing the low byte leaves exactly 0x1000 only for codes 0x1000 through 0x10FF.
        return r != null && (r.code & ~0xFF) == TRANSPORT;
    }

    public static byte getTransportCode(Result r) {
        // The cast keeps the low byte, so 0x1013 gives 19 and 0x10FF gives -1. Any non-transport
        // result gives 0.
        return isTransportError(r) ? (byte) r.code : 0;
    }

    public static boolean isRetryable(Result r) {
        return isTransportError(r) || RETRY.equals(r) || DEFERRED.equals(r) || NO_CONNECTION.equals(r)
                || DELIVERY_FAILED.equals(r);
    }

    public static Result fromByte(byte status) {
        // Masking stops a negative byte from sign-extending: (byte) -1 becomes 0x10FF, not -1.
        // Status 0 maps to OK, so this never builds 0x1000 itself.
        return status == 0 ? OK : new Result(TRANSPORT | (status & 0xFF));
    }

    public boolean equals(Object o) {
        return o instanceof Result && ((Result) o).code == code;
    }

    public int hashCode() {
        return code;
    }

    public String toString() {
        // The hex code without a prefix: OK prints 0 and CONNECTION_LOST prints 1013.
        return Integer.toHexString(code);
    }
}
