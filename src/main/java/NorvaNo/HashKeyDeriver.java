package NorvaNo;

/// <devdoc>
/// 
///     HashKeyDeriver derives a pseudo-random stream of bytes from
///         a seed and a hash algorithm. Each block is the hash of the
///         seed followed by a big-endian block counter.
/// 
/// </devdoc>
public class HashKeyDeriver extends KeyDeriver
{
    private String hashAlgorithm = "SHA1";

    /// <devdoc>
    ///     Sets the hash algorithm.
    /// <devdoc>
    public void setHashAlgorithm(String hashAlgorithm) throws Exception
    {
        if (hashAlgorithm == null)
            throw new ArgumentNullException("value");

        this.hashAlgorithm = hashAlgorithm;
    }

    /// <devdoc>
    ///     Derives cbReturn bytes from the seed.
    /// <devdoc>
    public byte[] deriveBytes(byte[] rgbSeed, int cbReturn) throws AuthException
    {
        int i = 0;
        int deriveCount = 0;

        if (rgbSeed == null)
        {
            throw new ArgumentNullException("rgbSeed");
        }

        // Zero is allowed and returns an empty array with no hashing.
        if (cbReturn < 0) 
            throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
        
        byte[] output = new byte[cbReturn];

        // fill the output buffer with the bits
        HashFunction hash =  CryptoFactory.createDigest(hashAlgorithm);
        byte[] iteration = new byte[4];

        byte[] T;

        // The size is given in bits; for example 160 bits gives 20 bytes.
        int hashSize = hash.getHashSize() / 8;
        // Each pass adds one hash-sized block. For example, 50 bytes of SHA1 needs three blocks of
        // 20, 20 and 10 bytes.
        for (i = 0; i < cbReturn; i += hashSize)
        {
            // The counter is big-endian and starts at 0.
            iteration[0] = (byte)(deriveCount >> 24);
            iteration[1] = (byte)(deriveCount >> 16);
            iteration[2] = (byte)(deriveCount >> 8);
            iteration[3] = (byte)(deriveCount);

            // This buffer only receives the transform's output copy and is not used afterwards.
            T = new byte[rgbSeed.length];

            hash.transformBlock(rgbSeed, 0, rgbSeed.length, T, 0);

            // hash the seed followed by the block counter
            hash.transformFinalBlock(iteration, 0, 4);

            byte[] temp = hash.getHashValue();

            // Copy enough bits to the result, and reset the hash if we need more bits
            if (hashSize <= (cbReturn - i))
            {
                System.arraycopy(temp, 0, output, i, hashSize);
            }
            else
            {
                // The last block is truncated to the bytes still needed.
                System.arraycopy(temp, 0, output, i, cbReturn - i);
            }

            // The hash must be reset or the next block would chain onto this state.
            hash.reset(); // reset the hash for the next block
            deriveCount++;
        }
        return output;
    }
}
