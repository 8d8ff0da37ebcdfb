package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Opens the certificate channel of a request (see {@link HttpLogger}) from its inputs: with
 * SSLServerCert (or SSLCert) "*" every server certificate is accepted up front; otherwise
 * certificates go to the listener to be judged.
 */
final class Opener {
    /** The channel that accepts every certificate without asking. */
    private static final HttpLogger ACCEPT_ALL = new HttpLogger() {
        @Override
        public boolean isVerified() {
            return true;
        }

        @Override
        public void process(HttpTransport session, byte[] cert, SslSession.Listener listener, boolean[] trusted) {
            // The certificate is marked trusted before the listener is called, so the listener
            // sees it as accepted and can still change trusted[0].
            trusted[0] = true;
            if (listener != null) {
                listener.onServerCertificate(cert, trusted);
            }
        }
    };

    private Opener() {
    }

    static HttpLogger open(RSBItem input) throws RSBException {
        String cert = StringUtil.firstNonEmpty(input.getAttr("SSLServerCert"), input.getAttr("SSLCert"));
        // SSLServerCert wins over SSLCert. Only "*", after trimming, selects ACCEPT_ALL. Any other
        // value, or none, leaves checking to the default channel.
        return "*".equals(cert == null ? null : cert.trim()) ? ACCEPT_ALL : HttpLoggers.DEFAULT;
    }

    /** Writes the failure to open the channel to the connection's log. */
    static void logError(HttpTransport transport, Exception e) {
        // Without a transport nothing is logged.
        if (transport != null) {
            transport.log(1, LogCategory.ROOT.child("SSL"), "Could not initialize the certificate channel: " + StringUtil.getErrorMessage(e));
        }
    }
}
