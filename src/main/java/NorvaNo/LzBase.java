package NorvaNo;

/**
 * Base of the match finder's hash tables: the CRC-32 table that spreads the input bytes over the
 * hash values.
 */
class LzBase {

    private static final int CRC32_POLY = 0xEDB88320;

    static final int[] crcTable = new int[256];

    static {
        // Table of the reflected CRC-32 polynomial, one entry per byte value; entry 0 is 0.
        for (int i = 0; i < 256; ++i) {
            int r = i;
            for (int j = 0; j < 8; ++j) {
                if ((r & 1) != 0)
                    r = (r >>> 1) ^ CRC32_POLY;
                else
                    r >>>= 1;
            }
            crcTable[i] = r;
        }
    }
}
