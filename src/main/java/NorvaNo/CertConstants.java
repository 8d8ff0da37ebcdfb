package NorvaNo;

/**
 * Fixed certificate data.
 */
final class CertConstants {
    /**
     * SHA-1 thumbprints of certificates trusted whatever the chain says. None are built in: a
     * certificate is trusted by its chain or by the thumbprint the user sets.
     */
    static final byte[][] KNOWN_CERT_HASHES = new byte[0][];

    /**
     * Not instantiable: the class only holds constants.
     */
    private CertConstants() {
    }
}
