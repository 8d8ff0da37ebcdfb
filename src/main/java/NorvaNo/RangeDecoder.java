package NorvaNo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The LZMA range decoder, the counterpart of RangeEncoder, reading its bytes from a stream
 * (RangeInputBuffer reads them from a chunk buffer). Input that ends early fails with an
 * EOFException.
 */
public class RangeDecoder {

    static final int BIT_MODEL_TOTAL_BITS = 11;
    static final int BIT_MODEL_TOTAL = 1 << BIT_MODEL_TOTAL_BITS;
    static final int MOVE_BITS = 5;
    static final int TOP_MASK = 0xFF000000;
    static final int SHIFT_BITS = 8;

    int range = 0;
    int code = 0;
    private InputStream stream;

    /** Sets every probability to one half. */
    public static void initBitModels(short[] probs) {
        for (int i = 0; i < probs.length; i++)
            probs[i] = (short) (BIT_MODEL_TOTAL >>> 1);
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public void releaseStream() {
        stream = null;
    }

    /** Reads the five starting bytes of a range-coded run (a zero byte and the first code). */
    public void init() throws IOException {
        range = 0xFFFFFFFF;
        code = 0;
        // The first byte is shifted out of the 32-bit code by the four after it, so only bytes two
        // to five form the code.
        for (int i = 0; i < 5; i++)
            code = (code << 8) | nextByte();
    }

    /** The next input byte, 0 to 255. */
    int nextByte() throws IOException {
        int b = stream.read();
        if (b < 0)
            throw new EOFException("Unexpected end of the LZMA data.");
        return b;
    }

    void normalize() throws IOException {
        if ((range & TOP_MASK) == 0) {
            code = (code << SHIFT_BITS) | nextByte();
            range <<= SHIFT_BITS;
        }
    }

    public int decodeBit(short[] probs, int index) throws IOException {
        // normalize runs before each bit rather than after, so the last bit of a run reads no byte
        // beyond it.
        normalize();
        int prob = probs[index];
        // range is unsigned, hence >>>. range >>> 11 times an 11-bit probability stays below 2^32.
        int bound = (range >>> BIT_MODEL_TOTAL_BITS) * prob;
        // code and bound are compared as unsigned 32-bit values.
        if ((code ^ 0x80000000) < (bound ^ 0x80000000)) {
            range = bound;
            probs[index] = (short) (prob + ((BIT_MODEL_TOTAL - prob) >>> MOVE_BITS));
            return 0;
        }
        range -= bound;
        code -= bound;
        probs[index] = (short) (prob - (prob >>> MOVE_BITS));
        return 1;
    }

    /** A symbol of the bit tree probs (length 2^bits), highest bit first. */
    public int decodeBitTree(short[] probs) throws IOException {
        int symbol = 1;
        do {
            symbol = (symbol << 1) | decodeBit(probs, symbol);
        } while (symbol < probs.length);
        // With probs of length 8, symbol runs 1, then 2 or 3, and ends at 8 to 15; subtracting 8
        // returns 0 to 7.
        return symbol - probs.length;
    }

    /** A symbol of the bit tree probs, lowest bit first. */
    public int decodeReverseBitTree(short[] probs) throws IOException {
        int symbol = 1;
        int i = 0;
        int result = 0;
        do {
            int bit = decodeBit(probs, symbol);
            symbol = (symbol << 1) | bit;
            result |= bit << i++;
        } while (symbol < probs.length);
        return result;
    }

    /** count bits, each with probability one half, highest first. */
    public int decodeDirectBits(int count) throws IOException {
        int result = 0;
        do {
            normalize();
            range >>>= 1;
            // t is 1 when code < range, and the bit is then 0. Otherwise range is subtracted and
            // the bit is 1. count must be at least 1.
            int t = (code - range) >>> 31;
            code -= range & (t - 1);
            result = (result << 1) | (1 - t);
        } while (--count != 0);
        return result;
    }
}
