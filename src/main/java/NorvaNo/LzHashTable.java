/*
 * Keeps three hash tables of recent positions for an LZ match finder, keyed by hashes of two,
 * three and four bytes. updateHash computes all three indices for the bytes at an offset, after
 * which the get methods return the last positions stored there and setEntry records a new one, so
 * updateHash must run first for each position.
 */
package NorvaNo;

final class LzHashTable extends LzBase {

    /**
     * Returns a power of two of at least 1 << 16: 1000 gives 65536 and 1 << 20 gives 1 << 19,
     * while a value above 1 << 24 before the final add is halved once.
     */
    static int nextPowerOfTwo(int number) {
        number--;
        number |= number >>> 1;
        number |= number >>> 2;
        number |= number >>> 4;
        // at least 1 << 16 entries
        number = (number | number >>> 8) >>> 1 | 0xffff;
        if (number > 1 << 24) {
            number >>>= 1;
        }
        return number + 1;
    }

    private final int hashMask;
    private final int[] shortHistory = new int[1 << 10];
    private final int[] mediumHistory = new int[1 << 16];
    private final int[] longHistory;
    private int shortIndex = 0;
    private int mediumIndex = 0;
    private int longIndex = 0;

    LzHashTable(int capability) {
        longHistory = new int[nextPowerOfTwo(capability)];
        hashMask = longHistory.length - 1;
    }

    /**
     * Reads buffer[offset] through buffer[offset + 3], so at least four bytes must remain.
     */
    void updateHash(final byte[] buffer, final int offset) {
        int h = crcTable[buffer[offset] & 255] ^ (buffer[offset + 1] & 255);
        shortIndex = h & ((1 << 10) - 1);
        h ^= (buffer[offset + 2] & 255) << 8;
        mediumIndex = h & ((1 << 16) - 1);
        h ^= crcTable[buffer[offset + 3] & 255] << 5;
        longIndex = h & hashMask;
    }

    int getShortEntry() {
        return shortHistory[shortIndex];
    }

    int getMediumEntry() {
        return mediumHistory[mediumIndex];
    }

    int getLongEntry() {
        return longHistory[longIndex];
    }

    void setEntry(final int position) {
        shortHistory[shortIndex] = position;
        mediumHistory[mediumIndex] = position;
        longHistory[longIndex] = position;
    }

    /**
     * Rebases all three tables by the given offset (see MatchFinder.normalize).
     */
    void fillAll(final int value) {
        MatchFinder.normalize(shortHistory, value);
        MatchFinder.normalize(mediumHistory, value);
        MatchFinder.normalize(longHistory, value);
    }
}
