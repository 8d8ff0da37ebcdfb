package NorvaNo;

import rssbus.RSBException;

/**
 * The messages of the HTTP layer, formatted with their arguments ({0}, {1} ...), as text or as
 * the errors they describe.
 */
final class HttpMessages {
    /** A formatted message. */
    static final class Message {
        private final String text;

        Message(String text) {
            this.text = text;
        }

        String getText() {
            return text;
        }
    }

    private HttpMessages() {
    }

    /**
     * The pattern's {0}, {1} and so on are filled from args in order.
     */
    static Message message(String pattern, Object... args) {
        return new Message(ExceptionHelper.format(pattern, args));
    }

    /** An HTTP error with the message. */
    static RSBException error(String pattern, Object... args) {
        // These methods return the exception rather than throw it, and callers throw the result.
        return ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, ExceptionHelper.format(pattern, args)));
    }

    /** A configuration error (a connection property with a wrong value) with the message. */
    static RSBException configError(String pattern, Object... args) {
        // This uses the CORE category rather than HTTP, so a wrong property value is reported as a
        // configuration error.
        return ExceptionHelper.newException(new ErrorDetail(ErrorCategory.CORE, ExceptionHelper.format(pattern, args)));
    }
}
