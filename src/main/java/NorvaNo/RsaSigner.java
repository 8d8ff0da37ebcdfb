package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs text with an RSA private key (PKCS#1 v1.5). The hash algorithm codes are 0 SHA-1,
 * 2 SHA-256, 3 SHA-384 and 4 SHA-512. The key comes from a certificate store
 * ({@link CertificateStore}) or as PEM/base64 text. Failures are thrown as
 * {@link ZlibFormatException}.
 */
public class RsaSigner {
    private PrivateKey key;
    /**
     * 2 selects SHA-256.
     */
    private int hashAlgorithm = 2;
    private byte[] input = new byte[0];
    /**
     * Stays empty until sign() runs, so getSignature returns no bytes before then.
     */
    private byte[] signature = new byte[0];
    private boolean hexEncoded = false;

    public RsaSigner() {
    }

    /** The listener and owner of the original component; events are not raised here. */
    public RsaSigner(Object listener, Object parentObject) {
    }

    public void setHashAlgorithm(int value) {
        hashAlgorithm = value;
    }

    /** Loads the private key of the store (see {@link CertificateStore}). */
    public void setCertificate(int type, String store, String password, String subject) {
        try {
            // The key is replaced only when reading succeeds; on failure the previous key stays.
            // All key-loading failures use code 270.
            key = CertificateStore.readKey(type, store, password, subject);
        } catch (Exception ex) {
            throw new ZlibFormatException(270, "Could not load the signing certificate: " + ZlibFormatException.describe(ex));
        }
    }

    /** Same as {@link #setCertificate}; the options name engine settings this signer always follows. */
    public void setCertificateWithOptions(int type, String store, String password, String subject, String options) {
        // The options are not passed on.
        setCertificate(type, store, password, subject);
    }

    /** The private key as PEM text or as base64 of its DER form. */
    public void setPrivateKey(String value) {
        try {
            // As in setCertificate, a failed parse keeps the previous key.
            key = CertificateStore.fromPem(value, new char[0]);
        } catch (Exception ex) {
            throw new ZlibFormatException(270, "Invalid RSA private key: " + ZlibFormatException.describe(ex));
        }
    }

    /** The text to sign (UTF-8). */
    public void setInputText(String value) {
        // Null signs as zero bytes.
        input = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    /** When set, getSignature returns the signature as hex text. */
    public void setHexEncoded(boolean value) {
        hexEncoded = value;
    }

    public void sign() {
        if (key == null) {
            throw new ZlibFormatException(270, "No RSA private key is set.");
        }
        try {
            // The hash code is checked only here. An unknown code raised by hashName is caught
            // below and rethrown with code 271.
            Signature s = Signature.getInstance(hashName(hashAlgorithm) + "withRSA");
            s.initSign(key);
            s.update(input);
            signature = s.sign();
        } catch (Exception ex) {
            throw new ZlibFormatException(271, "RSA signing failed: " + ZlibFormatException.describe(ex));
        }
    }

    /** The signature: raw bytes, or hex text bytes when hex encoding is on. */
    public byte[] getSignature() {
        // Hex text uses two uppercase digits per byte, e.g. {0x0F, 0xA0} gives "0FA0". Raw bytes
        // are returned as a copy, so callers cannot change the stored signature.
        return hexEncoded ? toHex(signature).getBytes(StandardCharsets.US_ASCII) : signature.clone();
    }

    static String hashName(int code) {
        switch (code) {
            case 0:
                return "SHA1";
            case 2:
                return "SHA256";
            case 3:
                return "SHA384";
            case 4:
                return "SHA512";
            default:
                throw new ZlibFormatException(272, "Unsupported hash algorithm " + code + ".");
        }
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // High nibble first. The mask drops the sign extension of negative bytes, e.g. -1
            // gives "ff" and then "FF".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString().toUpperCase();
    }
}
