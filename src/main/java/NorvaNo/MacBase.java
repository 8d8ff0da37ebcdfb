package NorvaNo;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An HMAC over a hash algorithm (RFC 2104), used like a HashFunction. Without a key it makes a
 * random one of the hash's block size (64 bytes, or 128 for SHA-384 and SHA-512).
 */
public class MacBase extends HashFunction
{
    private final Mac mac;

    public MacBase(String hashAlgorithm, byte[] key) throws AuthException
    {
        super(hashAlgorithm);
        // Worked: "SHA-256" becomes "HmacSHA256"; "SHA3-256" keeps its hyphen as "HmacSHA3-256".
        String name = "Hmac" + (algorithm.startsWith("SHA3") ? algorithm : algorithm.replace("-", ""));
        try
        {
            mac = Mac.getInstance(name);
            // A random key is only made when key is null; an empty array is used as given.
            byte[] k = key != null ? key
                    : RandomBytes.generate(algorithm.equals("SHA-384") || algorithm.equals("SHA-512") ? 128 : 64);
            // An empty key is allowed by HMAC but not by SecretKeySpec; it is the same as one zero byte.
            mac.init(new SecretKeySpec(k.length == 0 ? new byte[1] : k, name));
        }
        catch (GeneralSecurityException e)
        {
            // Covers both an unknown MAC name and a key the Mac rejects.
            throw new AuthException("Unsupported MAC algorithm: " + name);
        }
    }

    @Override
    protected void engineUpdate(byte[] data, int offset, int length)
    {
        mac.update(data, offset, length);
    }

    @Override
    protected byte[] engineDigest()
    {
        return mac.doFinal();
    }

    @Override
    protected void engineReset()
    {
        mac.reset();
    }

    @Override
    protected int engineLength()
    {
        return mac.getMacLength();
    }
}
