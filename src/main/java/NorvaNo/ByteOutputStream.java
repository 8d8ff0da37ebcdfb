package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values bit by bit into an output stream, the low bits first (the order of deflate
 * streams). Each byte goes out as soon as its eight bits are there.
 */
class ByteOutputStream {

    private final OutputStream out;
    /**
     * buffer holds the bits of the unfinished byte, and count says how many (0 to 7). Nothing in
     * this class writes out a partial byte.
     */
    private int buffer;
    private int count;

    ByteOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes the low bits of the value.
     *
     * @throws ZlibFormatException when the number of bits is not 0 to 32, or the stream fails.
     */
    public void writeBits(int value, int bits) throws ZlibFormatException {
        if (bits < 0 || bits > 32) {
            throw new ZlibFormatException("Cannot write " + bits + " bits at once.");
        }
        for (int i = 0; i < bits; i++) {
            // Bit i of the value goes to the next free bit position. For example, writeBits(1, 1)
            // and then writeBits(2, 2) give buffer 0b101 = 5 with count 3.
            buffer |= ((value >>> i) & 1) << count;
            count++;
            if (count == 8) {
                try {
                    out.write(buffer);
                } catch (IOException e) {
                    throw new ZlibFormatException("Could not write the stream: " + e.getMessage());
                }
                buffer = 0;
                count = 0;
            }
        }
    }
}
