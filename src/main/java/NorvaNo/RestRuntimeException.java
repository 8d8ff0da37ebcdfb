package NorvaNo;

/**
 * Wrapper that keeps the numeric code of a ZlibFormatException (or its CodedException form), so
 * callers of the component wrappers catch one exception type and can read the code.
 */
public class RestRuntimeException extends RuntimeException {
    private int errorCode;


    public RestRuntimeException(ZlibFormatException cause) {
        super(cause.getMessage(), cause);
        this.errorCode = cause.getCode();
    }


    public int getErrorCode() {
        return errorCode;
    }
}
