package NorvaNo;

/**
 * The channel of an HTTP request that reports its TLS session: whether the server was already
 * verified, and where certificates go to be judged.
 */
interface HttpLogger {
    /** True when the server certificate was verified ahead of the handshake (no check needed). */
    boolean isVerified();

    /** Hands a server certificate, with the verdict in trusted[0], on to the listener. */
    void process(HttpTransport session, byte[] cert, SslSession.Listener listener, boolean[] trusted);
}
