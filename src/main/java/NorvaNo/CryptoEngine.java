package NorvaNo;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric crypto over javax.crypto: a block cipher (initCipher/transform), an HMAC
 * (initMac/updateMac/finishMac), an AEAD (setKey/update/doFinal, AES-GCM unless built for
 * ChaCha20-Poly1305) and HKDF-Extract. Hash ids: 1 MD5, 2 SHA-1, 3 SHA-256, 4 SHA-384,
 * 5 SHA-512. Cipher modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 6 CTR; paddings: 1 none, 2 PKCS#7.
 */
class CryptoEngine {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Cipher cipher;
    private Mac mac;
    private byte[] macResult;
    private final String aead;
    private byte[] aeadKey;
    private byte[] aeadIv;
    private byte[] aeadNonce;
    private byte[] aeadAad;
    private java.io.ByteArrayOutputStream aeadInput = new java.io.ByteArrayOutputStream();

    public CryptoEngine() {
        this("AES/GCM/NoPadding");
    }

    /** An engine whose AEAD is the given JDK transformation. */
    CryptoEngine(String aeadTransformation) {
        this.aead = aeadTransformation;
    }

    public static byte[] randomBytes(int count) {
        byte[] b = new byte[count];
        RANDOM.nextBytes(b);
        return b;
    }

    static String hmacName(int hash) {
        switch (hash) {
            case 1: return "HmacMD5";
            case 2: return "HmacSHA1";
            case 3: return "HmacSHA256";
            case 4: return "HmacSHA384";
            case 5: return "HmacSHA512";
            default: throw new IllegalArgumentException("Unknown hash id " + hash);
        }
    }

    /** HKDF-Extract (RFC 5869): HMAC(salt, input keying material). */
    public static byte[] extract(int hash, byte[] salt, byte[] ikm) throws GeneralSecurityException {
        String name = hmacName(hash);
        Mac m = Mac.getInstance(name);
        // An empty or missing salt becomes zeros as long as the hash output, for example 32 bytes
        // for SHA-256.
        byte[] s = salt == null || salt.length == 0 ? new byte[m.getMacLength()] : salt;
        m.init(new SecretKeySpec(s, name));
        // Missing input keying material is taken as empty.
        return m.doFinal(ikm == null ? new byte[0] : ikm);
    }

    // Block cipher ==========================================================

    public void initCipher(String algorithm, byte[] key, byte[] iv, boolean decrypt, int mode, int padding)
            throws GeneralSecurityException {
        String m;
        switch (mode) {
            case 1: m = "CBC"; break;
            case 2: m = "ECB"; break;
            case 3: m = "OFB"; break;
            case 4: m = "CFB"; break;
            case 6: m = "CTR"; break;
            default: throw new IllegalArgumentException("Unsupported cipher mode " + mode);
        }
        // The JDK names PKCS#7 padding PKCS5Padding. Padding is used only in CBC and ECB; OFB, CFB
        // and CTR work as streams, so padding 2 gives no padding there.
        String p = padding == 2 && (mode == 1 || mode == 2) ? "PKCS5Padding" : "NoPadding";
        cipher = Cipher.getInstance(algorithm + "/" + m + "/" + p);
        SecretKeySpec k = new SecretKeySpec(key, algorithm);
        int op = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
        // ECB takes no IV. Every other mode needs iv, one block long (16 bytes for AES).
        if (mode == 2)
            cipher.init(op, k);
        else
            cipher.init(op, k, new IvParameterSpec(iv));
    }

    /** Runs data through the cipher; last completes it (padding, and a fresh start after). */
    public byte[] transform(byte[] data, int offset, int length, boolean last) throws GeneralSecurityException {
        // doFinal adds or strips padding and resets the cipher to its initialized key and IV, so
        // the next message starts afresh.
        byte[] out = last ? cipher.doFinal(data, offset, length) : cipher.update(data, offset, length);
        // update may return null while no whole block is ready; callers always get an array.
        return out == null ? new byte[0] : out;
    }

    // HMAC ===================================================================

    /** Starts an HMAC: "HMACSHA256", "HMACSHA1" ... */
    public void initMac(String algorithm, byte[] key) throws GeneralSecurityException {
        // "HMAC-SHA-256", "hmacsha256" and "HMACSHA256" all become "HMACSHA256". A name not
        // starting with HMAC is refused.
        String a = algorithm.toUpperCase(java.util.Locale.ROOT).replace("-", "");
        if (!a.startsWith("HMAC"))
            throw new IllegalArgumentException("Unsupported MAC algorithm: " + algorithm);
        // For example, "HMACSHA256" becomes the JDK name "HmacSHA256".
        String name = "Hmac" + a.substring(4);
        mac = Mac.getInstance(name);
        // SecretKeySpec refuses an empty key, so one zero byte is used in its place.
        mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, name));
    }

    public void updateMac(byte[] data, boolean last) {
        mac.update(data);
        if (last)
            macResult = mac.doFinal();
    }

    public byte[] finishMac() {
        // A MAC already finished by updateMac with last is returned only once. Otherwise it is
        // finished here; either way the Mac is reset for the next message.
        byte[] r = macResult != null ? macResult : mac.doFinal();
        macResult = null;
        return r;
    }

    // AEAD ===================================================================

    /** Sets the AEAD key and the static IV that nonces are XORed into (empty: nonce as given). */
    public void setKey(byte[] key, byte[] iv) {
        this.aeadKey = key;
        // A null IV counts as empty, and the nonce is then used unchanged.
        this.aeadIv = iv == null ? new byte[0] : iv;
    }

    /**
     * Starts a seal: the nonce (XORed into the right end of the IV when one is set), the
     * additional authenticated data and a first part of the plaintext (may be null).
     */
    public void update(byte[] nonce, byte[] aad, byte[] input) {
        byte[] n;
        if (aeadIv.length == 0) {
            n = nonce.clone();
        } else {
            n = aeadIv.clone();
            // The nonce is XORed in right-aligned. For example, with a 12-byte IV and an 8-byte
            // nonce, nonce byte 7 goes into IV byte 11 and nonce byte 0 into IV byte 4, while IV
            // bytes 0 to 3 stay. A nonce longer than the IV loses its leading bytes.
            for (int i = 0; i < nonce.length && i < n.length; i++)
                n[n.length - 1 - i] ^= nonce[nonce.length - 1 - i];
        }
        aeadNonce = n;
        aeadAad = aad;
        // Plaintext left from an earlier seal that was never finished is dropped.
        aeadInput.reset();
        if (input != null)
            aeadInput.write(input, 0, input.length);
    }

    /** Seals the rest of the plaintext; returns the ciphertext followed by the tag. */
    public byte[] doFinal(byte[] input) throws GeneralSecurityException {
        if (input != null)
            aeadInput.write(input, 0, input.length);
        // A new Cipher is made for every seal, so nothing from an earlier seal carries over.
        Cipher c = Cipher.getInstance(aead);
        String keyAlg = aead.startsWith("ChaCha20") ? "ChaCha20" : "AES";
        if (aead.startsWith("ChaCha20"))
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aeadKey, keyAlg), new IvParameterSpec(aeadNonce));
        else
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aeadKey, keyAlg), new GCMParameterSpec(128, aeadNonce));
        if (aeadAad != null)
            c.updateAAD(aeadAad);
        // The output is the plaintext length plus a 16-byte tag: GCM is set to 128 bits, and
        // Poly1305 always gives 16 bytes.
        byte[] out = c.doFinal(aeadInput.toByteArray());
        // Only the plaintext is cleared; key, IV, nonce and AAD stay set until changed.
        aeadInput.reset();
        return out;
    }
}
