package NorvaNo;

/**
 * How often and how far apart a failed request is tried again: the connection's RetryWaitTime
 * (milliseconds between tries, 2000 when not set) and MaxRetries (tries after the first, 3 when
 * not set, so 4 attempts).
 */
public final class RetryPolicy {
    private RetryPolicy() {
    }

    /** Milliseconds to wait before trying again. */
    public static int getRetryDelay(ConnectionConfig connection) {
        // A negative setting clamps to 0, meaning no wait. A null connection takes the defaults.
        return connection == null ? 2000 : Math.max(0, connection.getInt("RetryWaitTime", 2000));
    }

    /** How many times a failed request is tried again. */
    public static int getMaxRetries(ConnectionConfig connection) {
        // A negative count clamps to 0, so a request still gets its first attempt.
        return connection == null ? 3 : Math.max(0, connection.getInt("MaxRetries", 3));
    }

    /** How many attempts a request gets in all: the first and the retries. */
    public static int getMaxAttempts(ConnectionConfig connection) {
        return getMaxRetries(connection) + 1;
    }
}
