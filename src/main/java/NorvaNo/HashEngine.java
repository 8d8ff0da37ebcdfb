package NorvaNo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.GeneralSecurityException;
import java.util.Locale;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A message digest or an HMAC over the JDK providers. Data goes in through update (digest) or
 * updateMac (HMAC); the call whose last flag is true completes the value, which digest() or
 * getMac() then return.
 */
class HashEngine {
    private MessageDigest md;
    private Mac mac;
    private byte[] result;

    /** Algorithm names as "MD5", "SHA1", "SHA-256", "SHA256" ... */
    public void setAlgorithm(String algorithm) {
        try {
            // Switches to digest mode, dropping any HMAC and any finished value.
            md = MessageDigest.getInstance(jdkDigest(algorithm));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unsupported hash algorithm: " + algorithm, e);
        }
        mac = null;
        result = null;
    }

    /** Starts an HMAC: "hmacmd5", "hmacsha1", "hmacsha256", "hmacsha384", "hmacsha512". */
    public void initMac(String algorithm, byte[] key) {
        // Case and hyphens are ignored: "HMAC-SHA-256" becomes "hmacsha256" and then the JDK name
        // "HmacSHA256".
        String a = algorithm.toLowerCase(Locale.ROOT).replace("-", "");
        if (!a.startsWith("hmac"))
            throw new IllegalArgumentException("Unsupported MAC algorithm: " + algorithm);
        String jdk = "Hmac" + jdkDigest(a.substring(4)).replace("-", "");
        try {
            mac = Mac.getInstance(jdk);
            // HMAC pads the key with zeros, so an empty key (refused by SecretKeySpec) equals one
            // zero byte.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, jdk));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unsupported MAC algorithm: " + algorithm, e);
        }
        // MAC mode drops the digest, so update and digest cannot be used until setAlgorithm runs
        // again.
        md = null;
        result = null;
    }

    public int getMacLength() {
        return mac.getMacLength();
    }

    /** Clears the data given so far (the algorithm and key stay). */
    public void reset() {
        if (md != null)
            md.reset();
        if (mac != null)
            mac.reset();
        result = null;
    }

    public void update(byte[] data, boolean last) {
        update(data, 0, data.length, last);
    }

    public void update(byte[] data, int offset, int length, boolean last) {
        md.update(data, offset, length);
        if (last)
            result = md.digest();
    }

    public byte[] digest() {
        // Without a last flag, digest() finishes the data given so far, once.
        if (result == null)
            result = md.digest();
        return result;
    }

    public void updateMac(byte[] data, boolean last) {
        mac.update(data);
        if (last)
            result = mac.doFinal();
    }

    public byte[] getMac() {
        if (result == null)
            result = mac.doFinal();
        return result;
    }

    private static String jdkDigest(String name) {
        // Case and hyphens are ignored. Unknown names go to the JDK unchanged, which refuses them.
        String n = name.toUpperCase(Locale.ROOT).replace("-", "");
        switch (n) {
            case "MD5": return "MD5";
            case "SHA1": case "SHA": return "SHA-1";
            case "SHA224": return "SHA-224";
            case "SHA256": return "SHA-256";
            case "SHA384": return "SHA-384";
            case "SHA512": return "SHA-512";
            default: return name;
        }
    }
}
