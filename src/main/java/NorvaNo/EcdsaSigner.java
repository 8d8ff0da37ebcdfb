package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs text with an EC private key. The hash algorithm codes are those of {@link RsaSigner}
 * (2 SHA-256, 3 SHA-384, 4 SHA-512). The signature is R||S (the JWS form) unless the setting
 * "ECDSASignatureFormat=1" asks for the DER form. Failures are thrown as
 * {@link ZlibFormatException}.
 */
public class EcdsaSigner {
    private PrivateKey key;
    /**
     * Code 2 means SHA-256, as in the codes listed on this class.
     */
    private int hashAlgorithm = 2;
    private byte[] input = new byte[0];
    private byte[] signature = new byte[0];
    private boolean hexEncoded = false;
    private boolean derFormat = false;

    public void setHashAlgorithm(int value) {
        hashAlgorithm = value;
    }

    public void setKey(PrivateKey value) {
        key = value;
    }

    /** The private key as PEM text or as base64 of its DER form. */
    public void setPrivateKey(String value) {
        try {
            key = CertificateStore.fromPem(value, new char[0]);
        } catch (Exception ex) {
            throw new ZlibFormatException(270, "Invalid EC private key: " + ZlibFormatException.describe(ex));
        }
    }

    /** A "Name=value" setting; ECDSASignatureFormat (0 R||S, 1 DER) is the one known here. */
    public String config(String setting) {
        int eq = setting == null ? -1 : setting.indexOf('=');
        // The name is trimmed and matched in any case. Any value other than "1" selects R||S, and
        // other settings are ignored.
        if (eq > 0 && setting.substring(0, eq).trim().equalsIgnoreCase("ECDSASignatureFormat")) {
            derFormat = setting.substring(eq + 1).trim().equals("1");
        }
        return "";
    }

    public void setInputText(String value) {
        // Null signs zero bytes.
        input = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    /** When set, getSignature returns the signature as hex text. */
    public void setHexEncoded(boolean value) {
        hexEncoded = value;
    }

    public void sign() {
        if (key == null) {
            throw new ZlibFormatException(270, "No EC private key is set.");
        }
        try {
            // The R||S form has a fixed length of twice the field length, which is 64 bytes on
            // P-256. The DER form varies in length.
            String alg = RsaSigner.hashName(hashAlgorithm) + "withECDSA" + (derFormat ? "" : "inP1363Format");
            Signature s = Signature.getInstance(alg);
            s.initSign(key);
            s.update(input);
            signature = s.sign();
        } catch (ZlibFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ZlibFormatException(271, "ECDSA signing failed: " + ZlibFormatException.describe(ex));
        }
    }

    /** The signature: raw bytes, or hex text bytes when hex encoding is on. */
    public byte[] getSignature() {
        // A copy is returned. Before sign runs, the signature is empty.
        return hexEncoded ? RsaSigner.toHex(signature).getBytes(StandardCharsets.US_ASCII) : signature.clone();
    }
}
