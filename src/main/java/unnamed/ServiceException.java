package unnamed;

/**
 * A failed request or task: the result it ends with and the kind of failure.
 */
public class ServiceException extends Exception {
    public final Result result;
    public final ErrorCode errorType;

    public ServiceException(ErrorCode errorType) {
        // NONE maps to OK, DISCONNECTED to NO_CONNECTION, both send errors to DELIVERY_FAILED, and
        // everything else to UNKNOWN.
        this(errorType, errorType.equals(ErrorCode.NONE) ? Result.OK
                : errorType.equals(ErrorCode.DISCONNECTED) ? Result.NO_CONNECTION
                : errorType.equals(ErrorCode.SEND_FAILED) || errorType.equals(ErrorCode.SEND_TIMEOUT)
                        ? Result.DELIVERY_FAILED : Result.UNKNOWN);
    }

    public ServiceException(ErrorCode errorType, Result result) {
        super(messageOf(errorType, result));
        this.errorType = errorType;
        this.result = result;
    }

    /** A server error reads its text from the resources when they have one for its code. */
    private static String messageOf(ErrorCode type, Result result) {
        // The code is masked to 0..255, so a transport code of -1 reads as "255" and its resource
        // key as "255_text".
        String code = String.valueOf(Result.getTransportCode(result) & 0xFF);
        if (ErrorCode.SERVER_ERROR.equals(type)) {
            String text = ResourceStrings.lookupOrDefault(code + "_text", null, null);
            if (text != null) {
                return text;
            }
        }
        return ErrorBuilder.format(type.text, new String[] { code });
    }

    /**
     * For a foreign throwable only the log keeps what it was. The result is INTERNAL with UNKNOWN.
     */
    public static ServiceException wrap(Throwable t) {
        if (t instanceof ServiceException) {
            return (ServiceException) t;
        }
        Logger.debug("wrapping " + t);
        return new ServiceException(ErrorCode.INTERNAL, Result.UNKNOWN);
    }
}
