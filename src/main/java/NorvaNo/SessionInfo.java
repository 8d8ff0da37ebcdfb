package NorvaNo;

import java.util.Properties;

/**
 * The QUIC connection a {@link TlsContext} runs its handshake for: its side, version, timeouts
 * and TLS settings, where handshake data is sent and who hears about certificates and the end of
 * the handshake.
 */
interface SessionInfo extends CertificateListener {
    /** Timeouts of the connection in milliseconds, by index (0: the key update period). */
    interface Timeouts {
        /**
         * The value is in milliseconds.
         */
        long getTimeout(long index);
    }

    Timeouts getTimeouts();

    /** Settings for the TLS engine ("ALPN", "TransportParameters", "TrustAll" ...). */
    Properties getTlsSettings();

    /** The QUIC version number. */
    long getVersion();

    boolean isClientSide();

    void handshakeCompleted();

    void log(String message);

    /**
     * Handshake bytes to go to the peer.
     */
    void sendData(byte[] data);

    /**
     * Receives the cipher suite the handshake settled on.
     */
    void setCipherSuite(String cipherSuite);
}
