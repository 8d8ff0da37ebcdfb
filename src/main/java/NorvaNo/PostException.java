package NorvaNo;

import rssbus.RSBException;

/**
 * The error of an operation's own checks (a missing or invalid input, an unreadable file) or of
 * an unexpected failure it reports as its own.
 */
public class PostException extends RSBException {
    public PostException(String message) {
        super("rsb:operation", message);
    }

    public PostException(Exception cause) {
        // A null cause gives a null message; StringUtil is only called with an actual exception.
        super("rsb:operation", cause == null ? null : StringUtil.getErrorMessage(cause), cause);
    }
}
