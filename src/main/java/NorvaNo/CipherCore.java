/*
 * Implements the IDEA block cipher on 16-bit words. One method expands a 16-byte key into 52
 * subkeys. Another derives the decryption subkeys from them by inverting each key and reversing
 * the round order. crypt runs eight rounds of six subkeys each, then a four-key output step, 48 +
 * 4 = 52. The same crypt call encrypts or decrypts, depending on which subkey set it is given.
 */
package NorvaNo;

/**
 * The IDEA block cipher (64-bit blocks, 128-bit key): the key schedule into 52 16-bit subkeys,
 * its inverse for decryption, and the eight and a half rounds run on a block in place.
 */
final class CipherCore {

    private CipherCore() {
    }

    /** The 52 encryption subkeys: the key, then the key rotated left by 25 bits, and so on. */
    static void expandEncryptKey(byte[] key, short[] subkeys) {
        if (key.length < 16)
            throw new IllegalArgumentException("An IDEA key is 16 bytes long.");
        int[] ek = new int[52];
        // The first eight subkeys are the key's bytes read as big-endian pairs.
        for (int i = 0; i < 8; i++)
            ek[i] = ((key[2 * i] & 0xFF) << 8) | (key[2 * i + 1] & 0xFF);
        for (int i = 8; i < 52; i++) {
            // Each later group of eight is the previous group's 128 bits rotated left by 25 bits,
            // which is one word plus nine bits. A word takes the low 7 bits of one earlier word
            // and the top 9 bits of the next. At positions 6 and 7 of a group, the words needed
            // wrap around to the start of the previous group, hence the offsets -14 and -15.
            if ((i & 7) < 6)
                ek[i] = (((ek[i - 7] & 127) << 9) | (ek[i - 6] >> 7)) & 0xFFFF;
            else if ((i & 7) == 6)
                ek[i] = (((ek[i - 7] & 127) << 9) | (ek[i - 14] >> 7)) & 0xFFFF;
            else
                ek[i] = (((ek[i - 15] & 127) << 9) | (ek[i - 14] >> 7)) & 0xFFFF;
        }
        for (int i = 0; i < 52; i++)
            subkeys[i] = (short) ek[i];
    }

    /** The 52 decryption subkeys: the encryption subkeys inverted and in reverse round order. */
    static void expandDecryptKey(byte[] key, short[] subkeys) {
        short[] ek = new short[52];
        expandEncryptKey(key, ek);
        int[] dk = new int[52];
        int e = 0;
        int p = 52;

        // The first four encryption keys become the last four decryption keys: multiplicative
        // inverses for x1 and x4, and negations modulo 65536 for x2 and x3.
        int t1 = mulInv(ek[e++] & 0xFFFF);
        int t2 = -ek[e++] & 0xFFFF;
        int t3 = -ek[e++] & 0xFFFF;
        dk[--p] = mulInv(ek[e++] & 0xFFFF);
        dk[--p] = t3;
        dk[--p] = t2;
        dk[--p] = t1;

        // Each round's two MA keys are copied unchanged. The additive inverses t2 and t3 are
        // stored in swapped order, because rounds exchange x2 and x3. The first and last groups
        // are not swapped.
        for (int round = 0; round < 7; round++) {
            t1 = ek[e++] & 0xFFFF;
            dk[--p] = ek[e++] & 0xFFFF;
            dk[--p] = t1;

            t1 = mulInv(ek[e++] & 0xFFFF);
            t2 = -ek[e++] & 0xFFFF;
            t3 = -ek[e++] & 0xFFFF;
            dk[--p] = mulInv(ek[e++] & 0xFFFF);
            dk[--p] = t2;
            dk[--p] = t3;
            dk[--p] = t1;
        }

        t1 = ek[e++] & 0xFFFF;
        dk[--p] = ek[e++] & 0xFFFF;
        dk[--p] = t1;

        t1 = mulInv(ek[e++] & 0xFFFF);
        t2 = -ek[e++] & 0xFFFF;
        t3 = -ek[e++] & 0xFFFF;
        dk[--p] = mulInv(ek[e] & 0xFFFF);
        dk[--p] = t3;
        dk[--p] = t2;
        dk[--p] = t1;

        for (int i = 0; i < 52; i++)
            subkeys[i] = (short) dk[i];
    }

    /** Runs IDEA on the 8-byte block in place with the given subkeys. */
    static void crypt(byte[] block, short[] subkeys) {
        int x1 = ((block[0] & 0xFF) << 8) | (block[1] & 0xFF);
        int x2 = ((block[2] & 0xFF) << 8) | (block[3] & 0xFF);
        int x3 = ((block[4] & 0xFF) << 8) | (block[5] & 0xFF);
        int x4 = ((block[6] & 0xFF) << 8) | (block[7] & 0xFF);
        int k = 0;
        // Each round multiplies x1 and x4 by a key, adds keys to x2 and x3, mixes them through the
        // multiply-add step, and then XORs.
        for (int round = 0; round < 8; round++) {
            x1 = mul(x1, subkeys[k++] & 0xFFFF);
            x2 = (x2 + (subkeys[k++] & 0xFFFF)) & 0xFFFF;
            x3 = (x3 + (subkeys[k++] & 0xFFFF)) & 0xFFFF;
            x4 = mul(x4, subkeys[k++] & 0xFFFF);

            // s3 and s2 keep the pre-mix x3 and x2, so that x2 and x3 end the round swapped.
            int s3 = x3;
            x3 = mul(x3 ^ x1, subkeys[k++] & 0xFFFF);
            int s2 = x2;
            x2 = mul(((x2 ^ x4) + x3) & 0xFFFF, subkeys[k++] & 0xFFFF);
            x3 = (x3 + x2) & 0xFFFF;

            x1 ^= x2;
            x4 ^= x3;
            x2 ^= s3;
            x3 ^= s2;
        }
        // The output step reads x3 before x2, which undoes the swap left by the last round.
        int y1 = mul(x1, subkeys[k++] & 0xFFFF);
        int y2 = (x3 + (subkeys[k++] & 0xFFFF)) & 0xFFFF;
        int y3 = (x2 + (subkeys[k++] & 0xFFFF)) & 0xFFFF;
        int y4 = mul(x4, subkeys[k] & 0xFFFF);
        block[0] = (byte) (y1 >>> 8);
        block[1] = (byte) y1;
        block[2] = (byte) (y2 >>> 8);
        block[3] = (byte) y2;
        block[4] = (byte) (y3 >>> 8);
        block[5] = (byte) y3;
        block[6] = (byte) (y4 >>> 8);
        block[7] = (byte) y4;
    }

    /** Multiplication modulo 65537, with 0 standing for 65536. */
    private static int mul(int a, int b) {
        // A 0 operand stands for 65536, which is -1 modulo 65537, so the product is -b. For
        // example, b = 1 gives 0, meaning 65536.
        if (a == 0)
            return (1 - b) & 0xFFFF;
        if (b == 0)
            return (1 - a) & 0xFFFF;
        long p = (long) a * b;
        int lo = (int) (p & 0xFFFF);
        int hi = (int) (p >>> 16);
        // Since 65536 ≡ -1 modulo 65537, a product modulo 65537 is its low half minus its high
        // half. For example, 2 × 32768 = 65536 gives lo 0 and hi 1, so 0 - 1 + 1 = 0, which stands
        // for 65536.
        return (lo - hi + (lo < hi ? 1 : 0)) & 0xFFFF;
    }

    /** The inverse under mul. */
    private static int mulInv(int x) {
        // 0 (standing for 65536) and 1 are their own inverses.
        if (x <= 1)
            return x;
        long t0 = 1;
        long t1 = 0x10001L / x;
        long y = 0x10001L % x;
        long xx = x;
        // Runs the extended Euclidean algorithm on 65537 and x, accumulating the coefficients in
        // t0 and t1 until a remainder reaches 1.
        while (y != 1) {
            long q = xx / y;
            xx = xx % y;
            t0 += q * t1;
            if (xx == 1)
                return (int) (t0 & 0xFFFF);
            q = y / xx;
            y = y % xx;
            t1 += q * t0;
        }
        return (int) ((1 - t1) & 0xFFFF);
    }
}
