package NorvaNo;

/**
 * Holds an error's message, SQL state, numeric code and cause; the no-arg form leaves all null and
 * the code zero.
 */
public class ErrorInfo {

    private String sqlState;
    private int errorCode;
    private String message;
    private Throwable cause;

    public ErrorInfo() {
        this(null, null, 0, null);
    }

    /**
     * Instantiates a new error info.
     *
     * @param message the message
     * @param sqlState the sql state
     * @param errorCode the error code
     * @param cause the cause
     */
    public ErrorInfo(String message, String sqlState, int errorCode, Throwable cause) {
        this.message = message;
        this.sqlState = sqlState;
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public String getSqlState() {
        return sqlState;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
