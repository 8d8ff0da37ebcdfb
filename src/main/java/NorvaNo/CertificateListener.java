package NorvaNo;

/**
 * Hears the certificates a TLS handshake meets, and may accept them by setting trusted[0].
 */
interface CertificateListener {
    /** The server's certificate; set trusted[0] to accept it. */
    void onServerCertificate(byte[] cert, String certType, String certName, String validFrom, boolean[] trusted);

    /**
     * Like onServerCertificate, with the host the handshake is for. trusted is a one-element array
     * the listener writes its answer into.
     */
    void onCertificate(String hostname, byte[] cert, String certType, String certName, String validFrom, boolean[] trusted);

    void onCertificateIssuer(String hostname, String issuerCN);

    void onCertificateChain(String hostname, String subject, String serial, int[] intermediates,
            String[] md5Thumbprints, String[] sha1Thumbprints, String[] sha256Thumbprints);
}
