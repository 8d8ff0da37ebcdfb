package NorvaNo;

import java.io.OutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The LZMA range encoder, writing to a growable buffer: adaptive bits with 11-bit probabilities,
 * bit trees, reverse bit trees and direct bits, plus the price (cost in 1/16 bits) of coding
 * them, which the encoders use to choose between symbols.
 */
public final class RangeEncoder {

    static final int BIT_MODEL_TOTAL_BITS = 11;
    static final int BIT_MODEL_TOTAL = 1 << BIT_MODEL_TOTAL_BITS;
    static final int MOVE_BITS = 5;
    private static final int TOP_MASK = 0xFF000000;
    private static final int SHIFT_BITS = 8;

    private static final int MOVE_REDUCING_BITS = 4;
    private static final int BIT_PRICE_SHIFT_BITS = 4;
    private static final int[] prices = new int[BIT_MODEL_TOTAL >>> MOVE_REDUCING_BITS];

    static {
        // prices[i] approximates -log2(p) * 16 for the probability in the middle of bucket i.
        for (int i = (1 << MOVE_REDUCING_BITS) / 2; i < BIT_MODEL_TOTAL; i += (1 << MOVE_REDUCING_BITS)) {
            int w = i;
            int bitCount = 0;
            for (int j = 0; j < BIT_PRICE_SHIFT_BITS; ++j) {
                w *= w;
                bitCount <<= 1;
                while ((w & 0xFFFF0000) != 0) {
                    w >>>= 1;
                    ++bitCount;
                }
            }
            // For i = 1032, a probability of about one half, bitCount ends at 145, and the price
            // is 176 - 15 - 145 = 16, one bit.
            prices[i >> MOVE_REDUCING_BITS] = (BIT_MODEL_TOTAL_BITS << BIT_PRICE_SHIFT_BITS) - 15 - bitCount;
        }
    }

    private byte[] buf;
    private int bufPos;
    private long low;
    private int range;
    private long cacheSize;
    private byte cache;

    /** An encoder whose buffer starts with room for initialSize bytes. */
    public RangeEncoder(int initialSize) {
        buf = new byte[Math.max(initialSize, 16)];
        reset();
    }

    /** Starts a new range-coded run; buffered output is dropped. */
    public void reset() {
        low = 0;
        range = 0xFFFFFFFF;
        cache = 0x00;
        // The output starts with the cached 0 byte, the leading byte RangeInputBuffer.prepareInput
        // checks for.
        cacheSize = 1;
        bufPos = 0;
    }

    /** The size the output would have if the run were finished now. */
    public int getPendingSize() {
        // finish pushes out the cacheSize pending bytes and four bytes of low, cacheSize + 4 in
        // all.
        return bufPos + (int) cacheSize + 5 - 1;
    }

    /** Flushes the coder state; returns the size of the finished output. */
    public int finish() {
        for (int i = 0; i < 5; ++i)
            shiftLow();
        return bufPos;
    }

    /** Writes the finished output. */
    public void write(OutputStream out) throws IOException {
        out.write(buf, 0, bufPos);
    }

    private void writeByte(int b) {
        if (bufPos == buf.length)
            buf = Arrays.copyOf(buf, buf.length * 2);
        buf[bufPos++] = (byte) b;
    }

    private void shiftLow() {
        int lowHi = (int) (low >>> 32);
        // A carry into the top byte must reach the cached byte and the 0xFF bytes after it.
        if (lowHi != 0 || low < 0xFF000000L) {
            // cache is a signed byte, so 0xFF is -1 here. writeByte keeps the low 8 bits, and -1
            // plus a carry of 1 writes 0.
            int temp = cache;
            do {
                writeByte(temp + lowHi);
                temp = 0xFF;
            } while (--cacheSize != 0);
            cache = (byte) (low >>> 24);
        }
        // When nothing was written, the 0xFF top byte joins the run counted in cacheSize, since a
        // later carry may still change it.
        ++cacheSize;
        low = (low & 0x00FFFFFF) << 8;
    }

    /** Codes bit (any non-zero value is 1) with probs[index] and adapts the probability. */
    public void encodeBit(short[] probs, int index, int bit) {
        int prob = probs[index];
        int bound = (range >>> BIT_MODEL_TOTAL_BITS) * prob;
        if (bit == 0) {
            range = bound;
            probs[index] = (short) (prob + ((BIT_MODEL_TOTAL - prob) >>> MOVE_BITS));
        } else {
            low += bound & 0xFFFFFFFFL;
            range -= bound;
            probs[index] = (short) (prob - (prob >>> MOVE_BITS));
        }
        if ((range & TOP_MASK) == 0) {
            range <<= SHIFT_BITS;
            shiftLow();
        }
    }

    /** Codes symbol with the bit tree probs (its length is 2^bits), highest bit first. */
    public void encodeBitTree(short[] probs, int symbol) {
        int index = 1;
        int mask = probs.length;
        do {
            mask >>>= 1;
            int bit = symbol & mask;
            encodeBit(probs, index, bit);
            index <<= 1;
            if (bit != 0)
                index |= 1;
        } while (mask != 1);
    }

    /** Codes symbol with the bit tree probs, lowest bit first. */
    public void encodeReverseBitTree(short[] probs, int symbol) {
        int index = 1;
        // The length bit is a stop marker. With 16 probs, symbol 5 becomes 0b10101, and the four
        // bits 1, 0, 1, 0 are coded.
        symbol |= probs.length;
        do {
            int bit = symbol & 1;
            symbol >>>= 1;
            encodeBit(probs, index, bit);
            index = (index << 1) | bit;
        } while (symbol != 1);
    }

    /** Codes the low count bits of value, highest first, each with probability one half. */
    public void encodeDirectBits(int value, int count) {
        do {
            range >>>= 1;
            // 0 - bit is all ones for a 1 bit, which adds the upper half of the range. count must
            // be at least 1.
            low += range & (0 - ((value >>> --count) & 1));
            if ((range & TOP_MASK) == 0) {
                range <<= SHIFT_BITS;
                shiftLow();
            }
        } while (count != 0);
    }

    public static int getBitPrice(int prob, int bit) {
        // bit must be 0 or 1. For 1, the probability is mirrored to 2047 - prob, the chance of a
        // 1.
        return prices[(prob ^ ((-bit) & (BIT_MODEL_TOTAL - 1))) >>> MOVE_REDUCING_BITS];
    }

    public static int getBitTreePrice(short[] probs, int symbol) {
        int price = 0;
        symbol |= probs.length;
        do {
            int bit = symbol & 1;
            symbol >>>= 1;
            // This walks from leaf to root: after the shift, symbol is the index of the node that
            // coded this bit.
            price += getBitPrice(probs[symbol], bit);
        } while (symbol != 1);
        return price;
    }

    public static int getReverseBitTreePrice(short[] probs, int symbol) {
        int price = 0;
        int index = 1;
        symbol |= probs.length;
        do {
            int bit = symbol & 1;
            symbol >>>= 1;
            price += getBitPrice(probs[index], bit);
            index = (index << 1) | bit;
        } while (symbol != 1);
        return price;
    }

    public static int getDirectBitsPrice(int count) {
        return count << BIT_PRICE_SHIFT_BITS;
    }
}
