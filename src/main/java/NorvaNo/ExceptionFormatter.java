package NorvaNo;

/**
 * Renders a throwable as text for messages and logs.
 */
public class ExceptionFormatter {

    private ExceptionFormatter() {
    }

    /**
     * The throwable's message; when it has none, its class name followed by the message of its
     * cause, if any. A null throwable gives "".
     */
    public static String format(Throwable e) {
        if (e == null) {
            return "";
        }
        String message = e.getMessage();
        // An empty message counts as none, and the class name is used.
        if (message != null && message.length() > 0) {
            return message;
        }
        String name = e.getClass().getName();
        Throwable cause = e.getCause();
        // The guard stops a throwable that is its own cause from recursing forever. An exception
        // with no message whose cause says "timeout" gives "<its class name>: timeout".
        if (cause != null && cause != e) {
            return name + ": " + format(cause);
        }
        return name;
    }
}
