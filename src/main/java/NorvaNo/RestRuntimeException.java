package NorvaNo;

/**
 * Unchecked wrapper that keeps the numeric code of a CodedException, so callers can read it
 * without declaring a checked exception.
 */
public class RestRuntimeException extends RuntimeException {
    private int errorCode;


    public RestRuntimeException(CodedException cause) {
        super(cause.getMessage(), cause);
        this.errorCode = cause.getCode();
    }


    public int getErrorCode() {
        return errorCode;
    }
}
