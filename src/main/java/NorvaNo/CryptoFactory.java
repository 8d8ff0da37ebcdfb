package NorvaNo;

import java.util.Locale;

/**
 * Makes cipher and hash objects by name.
 */
class CryptoFactory
{
    private CryptoFactory()
    {
    }

    /** A cipher by name: "aes", "rc2" or "xxtea". */
    static AbstractCipher createCipher(String name) throws AuthException
    {
        // Names match without regard to case, in the root locale. A null name throws
        // NullPointerException.
        switch (name.toLowerCase(Locale.ROOT))
        {
        case "aes":
            return new AesCipher();
        case "rc2":
            return new AesKeyConfig();
        case "xxtea":
            return new BlockCipherSpec();
        default:
            throw new AuthException("Unsupported cipher: " + name);
        }
    }

    /** Sets the cipher mode (1 CBC, 2 ECB, 3 OFB, 4 CFB) of a cipher made here. */
    static void setMode(AbstractCipher cipher, int mode) throws AuthException
    {
        if (!(cipher instanceof CipherSpecBase))
            throw new AuthException("The cipher has no mode setting.");
        ((CipherSpecBase) cipher).setMode(mode);
    }

    /** A hash by name, such as "SHA1" or "SHA-256". */
    static HashFunction createDigest(String name) throws AuthException
    {
        return new HashFunction(name, null);
    }
}
