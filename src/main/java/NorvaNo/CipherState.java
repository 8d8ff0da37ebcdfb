package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The packet protection keys of one QUIC encryption level and direction, derived from a TLS 1.3
 * traffic secret (RFC 9001 section 5.1): the AEAD key, the IV and the header protection key, for
 * QUIC version 1 or, by its version number, version 2 (RFC 9369). {@link #sequence} counts the
 * packets sealed with it.
 */
class CipherState {
    /** QUIC version 2. */
    static final long QUIC_V2 = 0x6b3343cfL;

    public long sequence = 0;

    final String cipherSuite;
    final long version;
    final byte[] secret;
    final byte[] key;
    final byte[] iv;
    final byte[] hp;

    private CipherState(String cipherSuite, long version, byte[] secret, byte[] key, byte[] iv, byte[] hp) {
        this.cipherSuite = cipherSuite;
        this.version = version;
        this.secret = secret;
        this.key = key;
        this.iv = iv;
        this.hp = hp;
    }

    /**
     * The keys of a traffic secret. A null suite means TLS_AES_128_GCM_SHA256, the suite of the
     * Initial packets.
     */
    public static CipherState create(byte[] secret, String cipherSuite, long version) throws GeneralSecurityException {
        String suite = cipherSuite == null ? "TLS_AES_128_GCM_SHA256" : cipherSuite;
        int hash = hashOf(suite);
        // Only suite names containing AES_128 get 16-byte keys; every other suite gets 32, for the
        // AEAD key and the header key alike.
        int keyLen = suite.contains("AES_128") ? 16 : 32;
        // Only the version 2 number selects the "quicv2 " labels; every other version uses the
        // "quic " labels.
        String p = version == QUIC_V2 ? "quicv2 " : "quic ";
        byte[] key = expandLabel(hash, secret, p + "key", keyLen);
        // The IV is always 12 bytes, whatever the suite.
        byte[] iv = expandLabel(hash, secret, p + "iv", 12);
        byte[] hp = expandLabel(hash, secret, p + "hp", keyLen);
        return new CipherState(suite, version, secret, key, iv, hp);
    }

    /** The keys after a key update: a new secret and key and IV; the header key stays. */
    public static CipherState next(CipherState current) throws GeneralSecurityException {
        int hash = hashOf(current.cipherSuite);
        String p = current.version == QUIC_V2 ? "quicv2 " : "quic ";
        // The new secret keeps the old secret's length, so the hash size of the suite carries
        // through every update.
        byte[] secret = expandLabel(hash, current.secret, p + "ku", current.secret.length);
        byte[] key = expandLabel(hash, secret, p + "key", current.key.length);
        byte[] iv = expandLabel(hash, secret, p + "iv", 12);
        return new CipherState(current.cipherSuite, current.version, secret, key, iv, current.hp);
    }

    /** The AEAD that computes the Retry integrity tag (AES-128-GCM, RFC 9001 section 5.8). */
    public static CryptoEngine newKdf() {
        return new CryptoEngine("AES/GCM/NoPadding");
    }

    /**
     * HKDF-Expand-Label of TLS 1.3 (RFC 8446 section 7.1) with an empty context: the label is
     * prefixed with "tls13 ".
     */
    public static byte[] expandLabel(int hash, byte[] secret, String label, int length) throws GeneralSecurityException {
        byte[] l = ("tls13 " + label).getBytes(StandardCharsets.US_ASCII);
        return expandLabel(hash, secret, l, new byte[0], length);
    }

    static byte[] expandLabel(int hash, byte[] secret, byte[] fullLabel, byte[] context, int length)
            throws GeneralSecurityException {
        ProtoWriter info = new ProtoWriter();
        // HkdfLabel layout: a 2-byte output length, then the label and the context, each after a
        // one-byte length. For a 16-byte key, "tls13 quic key" is 14 bytes, so info starts 00 10
        // 0E and ends with 00 for the empty context.
        info.writeUnsignedShort(length);
        info.writeUnsignedByte(fullLabel.length);
        info.writeBytes(fullLabel);
        info.writeUnsignedByte(context.length);
        info.writeBytes(context);
        return expand(hash, secret, info.toByteArray(), length);
    }

    /** HKDF-Expand (RFC 5869). */
    static byte[] expand(int hash, byte[] prk, byte[] info, int length) throws GeneralSecurityException {
        String name = CryptoEngine.hmacName(hash);
        Mac m = Mac.getInstance(name);
        m.init(new SecretKeySpec(prk, name));
        byte[] out = new byte[length];
        byte[] t = new byte[0];
        int pos = 0;
        // T(i) = HMAC(prk, T(i-1) | info | i), with T(0) empty, chained until length bytes are
        // out. With SHA-256, 32 bytes take one round; 48 take two, and the second is cut to 16.
        for (int i = 1; pos < length; i++) {
            m.update(t);
            m.update(info);
            m.update((byte) i);
            t = m.doFinal();
            int n = Math.min(t.length, length - pos);
            System.arraycopy(t, 0, out, pos, n);
            pos += n;
        }
        return out;
    }

    /** Hash id of a TLS 1.3 suite: 4 (SHA-384) for the SHA384 suites, else 3 (SHA-256). */
    static int hashOf(String cipherSuite) {
        // A null suite counts as SHA-256, the hash of the Initial suite.
        return cipherSuite != null && cipherSuite.endsWith("SHA384") ? 4 : 3;
    }
}
