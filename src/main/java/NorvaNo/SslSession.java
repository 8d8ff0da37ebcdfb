package NorvaNo;

/**
 * The TLS session of an HTTP request, as seen by the code that judges its certificates.
 */
final class SslSession {
    private SslSession() {
    }

    /** Hears the server certificate of a session with the trust verdict so far. */
    interface Listener {
        /** Set trusted[0] to accept the certificate. */
        void onServerCertificate(byte[] cert, boolean[] trusted);
    }
}
