package NorvaNo;

/**
 * The error handling setting of AWS STS requests: the message of a failed call is read from the
 * XML error body at /ErrorResponse/Error/Message.
 */
public final class SignatureConstants {
    /** The request setting that names where an error body keeps its message. */
    public static final String KEY = "errormessagepath";

    /** Where an STS error body keeps its message. */
    public static final String VALUE = "/ErrorResponse/Error/Message";

    /**
     * This class only holds constants and is never instantiated.
     */
    private SignatureConstants() {
    }
}
