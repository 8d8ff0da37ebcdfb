package NorvaNo;

/**
 * A request to a remote service that failed; the HTTP status, when there is one, is its
 * "exception.code" attribute (for example "404").
 */
public class RequestFailedException extends WrappedException {

    /**
     * The detail carries the HTTP status as exception.code; cause is the failure behind it.
     */
    public RequestFailedException(ErrorDetail detail, Throwable cause) {
        super(detail, cause);
    }
}
