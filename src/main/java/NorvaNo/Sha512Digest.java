/*
 * A HashFunction fixed to SHA512, optionally started from a given initial state.
 */
package NorvaNo;

public class Sha512Digest extends HashFunction
{
    public Sha512Digest()
        throws AuthException
    {
        this(null);
    }
    
    public Sha512Digest(byte[] initialState)
        throws AuthException
    {
        super("SHA512", initialState);
    }
}
