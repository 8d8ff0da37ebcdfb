package NorvaNo;

/**
 * One entry of a TLS pre_shared_key extension: the identity bytes (a session ticket) and the
 * number sent with it (the obfuscated ticket age).
 */
class PskIdentity {
    public int value;
    /**
     * Starts empty rather than null.
     */
    public byte[] identity = new byte[0];
}
