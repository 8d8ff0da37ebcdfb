package NorvaNo;

/**
 * Hears what a {@link TlsEngine} does: handshake bytes to send (onOutput), application data,
 * errors, the chosen suite, certificates to judge (as a {@link CertificateListener}), and the
 * end of the handshake.
 */
interface HandshakeListener extends BaseListener, CertificateListener {
    /** Asks for input bytes; returns how many were put into the buffer. */
    int readInput(byte[] buffer, int offset, int length) throws ZlibFormatException;

    /**
     * Bytes to send. level is the QUIC encryption level (0 initial, 1 handshake, 2 application);
     * the other numbers are 0.
     */
    void onOutput(byte[] data, int level, int flags, int offset, int length) throws ZlibFormatException;

    void onData(byte[] data);

    void onError(ZlibFormatException e);

    /**
     * Called when the handshake has ended.
     */
    void onConnected();

    void onAuthResult(boolean isAuth);

    void onDisconnected();

    /**
     * Reports, by name, the cipher suite the handshake chose.
     */
    void onCipherSuite(String cipherSuite);
}
