package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A named cipher that encrypts text to text and back with keys derived from key material (a
 * passphrase).
 */
abstract class BaseCipher {

    /**
     * Salt and iteration count must stay fixed: changing either derives other keys, and text
     * encrypted before can no longer be decrypted.
     */
    private static final byte[] SALT = "BaseCipher.deriveKey".getBytes(StandardCharsets.US_ASCII);
    private static final int ITERATIONS = 10000;

    public abstract String getName();

    public abstract String encrypt(String plainText) throws Exception;

    public abstract String decrypt(String cipherText) throws Exception;

    /** Frees what the cipher holds. */
    public abstract void release();

    /**
     * length bytes derived from the key material with PBKDF2-HMAC-SHA256 (a fixed salt, 10000
     * iterations), so the same material always gives the same bytes.
     */
    static byte[] deriveKey(String keyMaterial, int length) throws AuthException {
        try {
            // The key length is given in bits, so 32 bytes asks for a 256-bit key.
            PBEKeySpec spec = new PBEKeySpec(keyMaterial.toCharArray(), SALT, ITERATIONS, length * 8);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Provider errors, such as a missing PBKDF2 algorithm, surface as AuthException.
            throw new AuthException("Cannot derive a key: " + ZlibFormatException.describe(e));
        }
    }
}
