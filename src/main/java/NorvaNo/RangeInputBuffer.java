package NorvaNo;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Range decoder input of one compressed chunk, read whole into a buffer first: running past its
 * end means the chunk is corrupt.
 */
final class RangeInputBuffer extends RangeDecoder {

    private static final int INIT_SIZE = 5;

    private final byte[] buf;
    private int pos;

    /** A buffer for chunks of up to maxChunkSize compressed bytes. */
    RangeInputBuffer(int maxChunkSize) {
        // The five starting bytes are read directly and never stored, so they need no room.
        buf = new byte[maxChunkSize - INIT_SIZE];
        pos = buf.length;
    }

    /** Reads a chunk of length compressed bytes and starts decoding it. */
    void prepareInput(DataInputStream in, int length) throws IOException {
        if (length < INIT_SIZE)
            throw new CorruptedDataException();
        if (in.readUnsignedByte() != 0x00)
            throw new CorruptedDataException();
        // readInt reads four bytes big-endian, the same code init() builds from bytes two to five.
        code = in.readInt();
        range = 0xFFFFFFFF;
        length -= INIT_SIZE;
        // The data ends at buf.length, so the end test needs no separate length. length must not
        // exceed the maxChunkSize given to the constructor.
        pos = buf.length - length;
        in.readFully(buf, pos, length);
    }

    /** True when the whole chunk was used and the coder ended in its final state. */
    boolean isFinished() {
        return pos == buf.length && code == 0;
    }

    @Override
    int nextByte() throws IOException {
        if (pos >= buf.length)
            throw new CorruptedDataException();
        return buf[pos++] & 0xFF;
    }
}
