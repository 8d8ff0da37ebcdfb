package NorvaNo;

/**
 * Derives a number of bytes from a seed (a mask generation function).
 */
public abstract class KeyDeriver
{
    /**
     * Returns count bytes made from the seed.
     */
    public abstract byte[] deriveBytes(byte[] seed, int count) throws AuthException;
}
