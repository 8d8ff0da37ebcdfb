package NorvaNo;

/**
 * The connection an {@link Http2Connection} (or an OAuth client) runs over, provided by its
 * owner: raw writes to the socket, reading and dispatching incoming frames (pump), socket
 * options, request headers the owner adds, and logging.
 */
interface Transport {
    /**
     * Writes bytes to the socket.
     *
     * @param flags bit 1: flush after writing
     */
    void write(byte[] data, int offset, int count, int flags);

    /** Writes text as ASCII and flushes. */
    void writeString(String text);

    /** Reads what the socket has and hands each complete frame to the connection. */
    void pump();

    /** Number of streams open on the socket. */
    int getActiveStreams();

    /** Sets a socket option (the ids of java.net.SocketOptions). */
    void setOption(int option, Object value);

    /** Adds a header every request on this transport sends. */
    void addHeader(String name, String value);

    /** Logs a message of a module ("HTTP2" ...). */
    void log(String message, String module);

    /**
     * Logs at the given level, where the form above takes a module name instead.
     */
    void log(int level, String message);

    /** Logs a message with extra detail (such as a response body) after it. */
    void log(int level, String message, String detail);

    /**
     * Reports an event by name rather than a message.
     */
    void logEvent(String event);
}
