package NorvaNo;

/**
 * The block functions of the TEA family with a 128-bit key: TEA and XTEA on 8-byte blocks
 * (variant 0 and 1) and XXTEA on blocks of any whole number of 32-bit words from two up. Words
 * are read and written big-endian.
 */
final class BlockTransform {

    private static final int DELTA = 0x9E3779B9;

    private BlockTransform() {
    }

    /** The key as four big-endian words; a shorter key is padded with zero bytes. */
    static void expandKey(byte[] key, int[] state) {
        byte[] k = new byte[16];
        // Keys longer than 16 bytes are cut to 16, and shorter ones end in zero bytes.
        System.arraycopy(key, 0, k, 0, Math.min(key.length, 16));
        for (int i = 0; i < 4; i++)
            state[i] = readInt(k, 4 * i);
    }

    /** Encrypts the 8-byte block in place with TEA (variant 0) or XTEA (any other variant). */
    static void encryptBlock(byte[] block, int[] k, int rounds, int variant) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        int sum = 0;
        for (int i = 0; i < rounds; i++) {
            // TEA adds DELTA at the start of each round. XTEA adds it between the two half-rounds
            // and picks the key words from sum.
            if (variant == 0) {
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            } else {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            }
        }
        writeInt(block, 0, v0);
        writeInt(block, 4, v1);
    }

    /** Decrypts the 8-byte block in place; the inverse of encryptBlock. */
    static void decryptBlock(byte[] block, int[] k, int rounds, int variant) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        // Starts from the sum encryption ended with and steps it back, undoing the half-rounds in
        // reverse order. Int overflow wraps the same way in both directions.
        int sum = DELTA * rounds;
        for (int i = 0; i < rounds; i++) {
            if (variant == 0) {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= DELTA;
            } else {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            }
        }
        writeInt(block, 0, v0);
        writeInt(block, 4, v1);
    }

    /** Encrypts the block (a multiple of 4 bytes, at least 8) in place with XXTEA. */
    static void xxteaEncrypt(byte[] block, int[] k) {
        int[] v = toWords(block);
        int n = v.length;
        // Fewer words get more rounds: 2 words give 32 rounds, 8 words give 12.
        int rounds = 6 + 52 / n;
        int sum = 0;
        int z = v[n - 1];
        int y;
        do {
            sum += DELTA;
            int e = (sum >>> 2) & 3;
            int p;
            for (p = 0; p < n - 1; p++) {
                y = v[p + 1];
                z = v[p] += mx(sum, y, z, p, e, k);
            }
            y = v[0];
            // After the loop p is n - 1, so the last word uses that position's key index and takes
            // v[0] as its neighbour.
            z = v[n - 1] += mx(sum, y, z, p, e, k);
        } while (--rounds > 0);
        fromWords(v, block);
    }

    /** Decrypts the block in place; the inverse of xxteaEncrypt. */
    static void xxteaDecrypt(byte[] block, int[] k) {
        int[] v = toWords(block);
        int n = v.length;
        int rounds = 6 + 52 / n;
        int sum = rounds * DELTA;
        int y = v[0];
        int z;
        do {
            int e = (sum >>> 2) & 3;
            int p;
            for (p = n - 1; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            z = v[n - 1];
            // p is 0 here, which closes the ring on v[0].
            y = v[0] -= mx(sum, y, z, p, e, k);
            sum -= DELTA;
        } while (--rounds > 0);
        fromWords(v, block);
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] toWords(byte[] block) {
        // Bytes past the last whole word are neither read nor written back.
        int[] v = new int[block.length / 4];
        for (int i = 0; i < v.length; i++)
            v[i] = readInt(block, 4 * i);
        return v;
    }

    private static void fromWords(int[] v, byte[] block) {
        for (int i = 0; i < v.length; i++)
            writeInt(block, 4 * i, v[i]);
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
