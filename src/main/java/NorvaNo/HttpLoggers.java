package NorvaNo;

/**
 * Stock {@link HttpLogger}s.
 */
final class HttpLoggers {
    /** Verifies nothing ahead and passes every certificate to the listener. */
    static final HttpLogger DEFAULT = new HttpLogger() {
        @Override
        public boolean isVerified() {
            // Nothing is verified ahead, so every certificate goes through process.
            return false;
        }

        @Override
        public void process(HttpTransport session, byte[] cert, SslSession.Listener listener, boolean[] trusted) {
            // With no listener, trusted[0] keeps whatever value the caller gave it.
            if (listener != null)
                listener.onServerCertificate(cert, trusted);
        }
    };

    private HttpLoggers() {
    }
}
