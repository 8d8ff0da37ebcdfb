/*
 * Wraps a hash behind four engine methods. The engine is either a JDK MessageDigest found by its
 * normalised name or, when a 64-byte saved state is given, Sha512Core, which runs the SHA-512
 * compression from those state words. The public methods reach the hash only through engineUpdate,
 * engineDigest, engineReset and engineLength, so a keyed subclass built with the protected
 * constructor overrides them and needs neither engine. hashValue keeps the last finished hash for
 * getHashValue; digest and transformFinalBlock set it, and reset clears it.
 */
package NorvaNo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * A hash algorithm (SHA-1, SHA-2, SHA-3, MD5, MD2) fed in pieces: update and digest, or the block
 * form transformBlock / transformFinalBlock / getHashValue. Names may be written "SHA256",
 * "SHA-256" or "sha256". SHA-512 and SHA-384 can also start from a saved state (the eight 64-bit
 * state words, big-endian) instead of their standard initial values.
 */
public class HashFunction
{
    /** The JDK name of the algorithm. */
    protected final String algorithm;
    /**
     * Set by the public constructor when no saved state is given.
     */
    private MessageDigest digest;
    /**
     * Set when a saved state is given. The public constructor sets exactly one of digest and core;
     * the protected one sets neither.
     */
    private Sha512Core core;
    private byte[] hashValue;

    public HashFunction(String algorithm, byte[] initialState) throws AuthException
    {
        this.algorithm = jcaName(algorithm);
        if (initialState == null)
        {
            try
            {
                // An unknown name surfaces as an AuthException carrying the name as given.
                digest = MessageDigest.getInstance(this.algorithm);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new AuthException("Unsupported hash algorithm: " + algorithm);
            }
        }
        else
        {
            // A saved state is accepted only for SHA-512 and SHA-384 and must be eight 8-byte
            // words; SHA-384 uses the same core and keeps the first 48 of its 64 output bytes.
            if (!"SHA-512".equals(this.algorithm) && !"SHA-384".equals(this.algorithm))
                throw new AuthException("Only SHA-512 and SHA-384 can start from a saved state.");
            if (initialState.length != 64)
                throw new AuthException("A saved SHA-512 state is 64 bytes long.");
            core = new Sha512Core(initialState, "SHA-384".equals(this.algorithm) ? 48 : 64);
        }
    }

    /** For keyed subclasses, which supply their own engine through the engine methods. */
    protected HashFunction(String algorithm)
    {
        this.algorithm = jcaName(algorithm);
    }

    /** The JDK name of a hash algorithm: "SHA256" and "sha-256" give "SHA-256". */
    static String jcaName(String name)
    {
        // Upper-cases, turns "_" into "/" and drops every "-" before matching, so "sha3-256"
        // becomes "SHA3256" and "SHA512_256" becomes "SHA512/256".
        String n = name.toUpperCase(Locale.ROOT).replace("_", "/").replace("-", "");
        switch (n)
        {
        case "SHA":
        case "SHA1":
            return "SHA-1";
        case "SHA224":
        case "SHA256":
        case "SHA384":
        case "SHA512":
            // substring(3) keeps the size, e.g. "SHA256" gives "SHA-256".
            return "SHA-" + n.substring(3);
        case "SHA512/224":
        case "SHA512/256":
            // The truncated SHA-512 forms keep their slash: "SHA512/224" gives "SHA-512/224".
            return "SHA-" + n.substring(3);
        case "SHA3/224":
        case "SHA3/256":
        case "SHA3/384":
        case "SHA3/512":
            // substring(5) skips "SHA3/", so "SHA3/384" gives "SHA3-384".
            return "SHA3-" + n.substring(5);
        case "SHA3224":
        case "SHA3256":
        case "SHA3384":
        case "SHA3512":
            // substring(4) skips "SHA3", so "SHA3256" gives "SHA3-256".
            return "SHA3-" + n.substring(4);
        default:
            // Other names pass on upper-cased and without dashes, e.g. "md5" gives "MD5".
            return n;
        }
    }

    protected void engineUpdate(byte[] data, int offset, int length)
    {
        if (core != null)
            core.update(data, offset, length);
        else
            digest.update(data, offset, length);
    }

    protected byte[] engineDigest()
    {
        return core != null ? core.finish() : digest.digest();
    }

    protected void engineReset()
    {
        if (core != null)
            core.reset();
        else
            digest.reset();
    }

    protected int engineLength()
    {
        return core != null ? core.outputLength : digest.getDigestLength();
    }

    /** Starts a new hash. */
    public void reset()
    {
        engineReset();
        hashValue = null;
    }

    public void update(byte[] data, int offset, int length)
    {
        engineUpdate(data, offset, length);
    }

    /** Ends the hash and returns it; the next update starts a new one. */
    public byte[] digest()
    {
        hashValue = engineDigest();
        // Both engines reset when a hash is finished, so the next update starts a new hash; a
        // clone is returned so that the caller cannot alter the hashValue that getHashValue hands
        // out later.
        return hashValue.clone();
    }

    /** The hash of data alone. */
    public byte[] digestBytes(byte[] data)
    {
        // Resets first, so data given earlier is not part of the result.
        reset();
        engineUpdate(data, 0, data.length);
        return digest();
    }

    /** Hashes length bytes and copies them to out (when given); returns length. */
    public int transformBlock(byte[] in, int offset, int length, byte[] out, int outOffset)
    {
        engineUpdate(in, offset, length);
        // Copies only to a different place; an in-place call with the same array and offset skips
        // the copy.
        if (out != null && (out != in || outOffset != offset))
            System.arraycopy(in, offset, out, outOffset, length);
        return length;
    }

    /** Hashes the last bytes and ends the hash (see getHashValue); returns a copy of them. */
    public byte[] transformFinalBlock(byte[] in, int offset, int length)
    {
        engineUpdate(in, offset, length);
        hashValue = engineDigest();
        // Returns the input bytes, not the hash; the hash is read afterwards through getHashValue.
        return Arrays.copyOfRange(in, offset, offset + length);
    }

    /** The hash ended by the last transformFinalBlock or digest. */
    public byte[] getHashValue()
    {
        if (hashValue == null)
            throw new IllegalStateException("The hash has not been computed yet.");
        return hashValue.clone();
    }

    /** The hash size in bits. */
    public int getHashSize()
    {
        // engineLength is in bytes, so 64 for SHA-512 gives 512 bits and 48 for a SHA-384 core
        // gives 384.
        return engineLength() * 8;
    }

    /** SHA-512 (or SHA-384, truncated) that starts from a given state. */
    private static final class Sha512Core
    {
        /**
         * One constant per round of compress, 80 in all; round t adds K[t].
         */
        private static final long[] K = {
            0x428a2f98d728ae22L, 0x7137449123ef65cdL, 0xb5c0fbcfec4d3b2fL, 0xe9b5dba58189dbbcL,
            0x3956c25bf348b538L, 0x59f111f1b605d019L, 0x923f82a4af194f9bL, 0xab1c5ed5da6d8118L,
            0xd807aa98a3030242L, 0x12835b0145706fbeL, 0x243185be4ee4b28cL, 0x550c7dc3d5ffb4e2L,
            0x72be5d74f27b896fL, 0x80deb1fe3b1696b1L, 0x9bdc06a725c71235L, 0xc19bf174cf692694L,
            0xe49b69c19ef14ad2L, 0xefbe4786384f25e3L, 0x0fc19dc68b8cd5b5L, 0x240ca1cc77ac9c65L,
            0x2de92c6f592b0275L, 0x4a7484aa6ea6e483L, 0x5cb0a9dcbd41fbd4L, 0x76f988da831153b5L,
            0x983e5152ee66dfabL, 0xa831c66d2db43210L, 0xb00327c898fb213fL, 0xbf597fc7beef0ee4L,
            0xc6e00bf33da88fc2L, 0xd5a79147930aa725L, 0x06ca6351e003826fL, 0x142929670a0e6e70L,
            0x27b70a8546d22ffcL, 0x2e1b21385c26c926L, 0x4d2c6dfc5ac42aedL, 0x53380d139d95b3dfL,
            0x650a73548baf63deL, 0x766a0abb3c77b2a8L, 0x81c2c92e47edaee6L, 0x92722c851482353bL,
            0xa2bfe8a14cf10364L, 0xa81a664bbc423001L, 0xc24b8b70d0f89791L, 0xc76c51a30654be30L,
            0xd192e819d6ef5218L, 0xd69906245565a910L, 0xf40e35855771202aL, 0x106aa07032bbd1b8L,
            0x19a4c116b8d2d0c8L, 0x1e376c085141ab53L, 0x2748774cdf8eeb99L, 0x34b0bcb5e19b48a8L,
            0x391c0cb3c5c95a63L, 0x4ed8aa4ae3418acbL, 0x5b9cca4f7763e373L, 0x682e6ff3d6b2b8a3L,
            0x748f82ee5defb2fcL, 0x78a5636f43172f60L, 0x84c87814a1f0ab72L, 0x8cc702081a6439ecL,
            0x90befffa23631e28L, 0xa4506cebde82bde9L, 0xbef9a3f7b2c67915L, 0xc67178f2e372532bL,
            0xca273eceea26619cL, 0xd186b8c721c0c207L, 0xeada7dd6cde0eb1eL, 0xf57d4f7fee6ed178L,
            0x06f067aa72176fbaL, 0x0a637dc5a2c898a6L, 0x113f9804bef90daeL, 0x1b710b35131c471bL,
            0x28db77f523047d84L, 0x32caab7b40c72493L, 0x3c9ebe0a15c9bebcL, 0x431d67c49c100d4cL,
            0x4cc5d4becb3e42b6L, 0x597f299cfc657e2aL, 0x5fcb6fab3ad6faecL, 0x6c44198c4a475817L };

        /**
         * The saved state words, which every reset copies back into h.
         */
        private final long[] initial = new long[8];
        private final long[] h = new long[8];
        /**
         * Holds bytes until a full 128-byte block can be compressed; bufferLength counts them.
         */
        private final byte[] buffer = new byte[128];
        private final long[] w = new long[80];
        private int bufferLength;
        /**
         * Bytes hashed since the last reset; finish turns this count into the bit length it
         * appends.
         */
        private long count;
        final int outputLength;

        Sha512Core(byte[] state, int outputLength)
        {
            // Word i is read big-endian from bytes 8i to 8i+7 of the saved state.
            for (int i = 0; i < 8; i++)
                initial[i] = readLong(state, 8 * i);
            this.outputLength = outputLength;
            reset();
        }

        void reset()
        {
            System.arraycopy(initial, 0, h, 0, 8);
            bufferLength = 0;
            count = 0;
        }

        void update(byte[] data, int offset, int length)
        {
            // count grows by the whole length first. The loop then fills the buffer and compresses
            // each time it reaches 128 bytes, e.g. 200 bytes into an empty buffer compress one
            // block and leave 72 buffered.
            count += length;
            while (length > 0)
            {
                int n = Math.min(length, 128 - bufferLength);
                System.arraycopy(data, offset, buffer, bufferLength, n);
                bufferLength += n;
                offset += n;
                length -= n;
                if (bufferLength == 128)
                {
                    compress(buffer);
                    bufferLength = 0;
                }
            }
        }

        byte[] finish()
        {
            // The bit length is taken before the padding is fed, because update also counts the
            // padding's bytes.
            long bits = count * 8;
            // Pads to a block boundary with room for the 16-byte length field. With 100 bytes
            // buffered the padding is 28 bytes and closes one block. With 120 buffered there is no
            // room, so the padding is 136 bytes and closes two blocks.
            byte[] pad = new byte[(bufferLength < 112 ? 112 : 240) - bufferLength + 16];
            pad[0] = (byte) 0x80;
            // After the 0x80 marker, the bit count fills the last 8 bytes big-endian; the 8 bytes
            // before them stay zero.
            for (int i = 0; i < 8; i++)
                pad[pad.length - 1 - i] = (byte) (bits >>> (8 * i));
            update(pad, 0, pad.length);
            byte[] out = new byte[64];
            // The eight words are written out big-endian as 64 bytes, then cut to outputLength.
            for (int i = 0; i < 8; i++)
                for (int j = 0; j < 8; j++)
                    out[8 * i + j] = (byte) (h[i] >>> (56 - 8 * j));
            // Restores the saved state, so the next update starts a new hash from that same state.
            reset();
            return Arrays.copyOf(out, outputLength);
        }

        private void compress(byte[] b)
        {
            // The block's 16 big-endian words start the 80-word schedule; each later word mixes
            // four earlier ones through rotations and shifts.
            for (int t = 0; t < 16; t++)
                w[t] = readLong(b, 8 * t);
            for (int t = 16; t < 80; t++)
            {
                long s0 = Long.rotateRight(w[t - 15], 1) ^ Long.rotateRight(w[t - 15], 8) ^ (w[t - 15] >>> 7);
                long s1 = Long.rotateRight(w[t - 2], 19) ^ Long.rotateRight(w[t - 2], 61) ^ (w[t - 2] >>> 6);
                w[t] = w[t - 16] + s0 + w[t - 7] + s1;
            }
            // The 80 rounds work on copies of the eight state words, which are then added back
            // into h so the state carries into the next block.
            long a = h[0], bb = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], hh = h[7];
            for (int t = 0; t < 80; t++)
            {
                long t1 = hh + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41))
                        + ((e & f) ^ (~e & g)) + K[t] + w[t];
                long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39))
                        + ((a & bb) ^ (a & c) ^ (bb & c));
                hh = g;
                g = f;
                f = e;
                e = d + t1;
                d = c;
                c = bb;
                bb = a;
                a = t1 + t2;
            }
            h[0] += a;
            h[1] += bb;
            h[2] += c;
            h[3] += d;
            h[4] += e;
            h[5] += f;
            h[6] += g;
            h[7] += hh;
        }

        private static long readLong(byte[] b, int off)
        {
            long v = 0;
            for (int i = 0; i < 8; i++)
                v = (v << 8) | (b[off + i] & 0xFF);
            return v;
        }
    }
}
