/*
 * Decompresses a stream of LZMA2 chunks through a sliding-window dictionary and copies the output
 * to callers. read pulls a chunk header whenever the current chunk is used up, then either copies
 * stored bytes into the window or lets the chunk decoder fill it, and drains the window into the
 * caller's buffer. The first I/O error is kept and thrown again by later reads and by available.
 */
package NorvaNo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LzmaInputStream extends InputStream {
    private DataInputStream input;
    private final SlidingWindow window;
    private final RangeInputBuffer buffer = new RangeInputBuffer(1 << 16);
    private LzmaChunkDecoder lzDecoder;
    private int pendingBytes = 0;
    private boolean chunkCompressed;
    private boolean needDictReset = true;
    private boolean needProps = true;
    private boolean endReached = false;
    private IOException ioError = null;

    private static int alignDictSize(int dictSize) {
        if (dictSize < 4096 || dictSize > Integer.MAX_VALUE - 15)
            throw new IllegalArgumentException(
                    "Unsupported dictionary size " + dictSize);

        // Rounds up to a multiple of 16, e.g. 4097 becomes 4112; the upper limit keeps the
        // addition from overflowing.
        return (dictSize + 15) & ~15;
    }

    public LzmaInputStream(InputStream in, int dictSize) {
        this(in, dictSize, null);
    }

    public LzmaInputStream(InputStream in, int dictSize, byte[] presetDict) {
        if (in == null)
            throw new NullPointerException();
        input = new DataInputStream(in);
        window = new SlidingWindow(alignDictSize(dictSize), presetDict);

        // A non-empty preset dictionary counts as the dictionary already being set, so the first
        // chunk need not reset it.
        if (presetDict != null && presetDict.length > 0)
            needDictReset = false;
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        return read(buf, 0, 1) == -1 ? -1 : (buf[0] & 0xFF);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // The off + len < 0 test catches int overflow of the sum.
        if (off < 0 || len < 0 || off + len < 0 || off + len > buf.length)
            throw new IndexOutOfBoundsException();

        if (len == 0)
            return 0;

        if (input == null)
            throw new JsonException("Stream closed");

        if (ioError != null)
            throw ioError;

        if (endReached)
            return -1;

        try {
            int size = 0;

            while (len > 0) {
                if (pendingBytes == 0) {
                    readChunkHeader();

                    if (endReached)
                        return size == 0 ? -1 : size;
                }

                int copySizeMax = Math.min(pendingBytes, len);

                if (!chunkCompressed)
                    window.readFrom(input, copySizeMax);
                else {
                    window.setReadLimit(copySizeMax);
                    lzDecoder.decode();
                }

                int copiedSize = window.drainTo(buf, off);
                off += copiedSize;
                len -= copiedSize;
                size += copiedSize;
                pendingBytes -= copiedSize;

                // A chunk must end exactly when its announced size is drained: leftover compressed
                // input or an unfinished match means the data is corrupt.
                if (pendingBytes == 0
                        && (!buffer.isFinished() || window.hasPendingCopy()))
                    throw new CorruptedDataException();
            }

            return size;
        }

        catch (IOException e) {
            ioError = e;
            throw e;
        }
    }

    private void readChunkHeader() throws IOException {
        int control = input.readUnsignedByte();

        // 0x00 marks the end; 0x01 and 0xE0 or above reset the dictionary, and until such a reset
        // has been seen any other chunk is rejected.
        if (control == 0x00) {
            endReached = true;
            return;
        }

        if (control >= 0xE0 || control == 0x01) {
            needProps = true;
            needDictReset = false;
            window.reset();
        }

        else if (needDictReset)
            throw new CorruptedDataException();

        if (control >= 0x80) {
            chunkCompressed = true;
            // The unpacked size is five low bits of the control byte shifted up 16, plus a 16-bit
            // value plus one, e.g. control 0x81 with 0x0FFF gives 65536 + 4095 + 1 = 69632.
            pendingBytes = (control & 0x1F) << 16;
            pendingBytes += input.readUnsignedShort() + 1;
            int compressedSize = input.readUnsignedShort() + 1;

            // 0xC0 and up carry new properties; 0xA0 to 0xBF reuse them and reset the decoder
            // state; 0x80 to 0x9F continue as is, but only once properties exist.
            if (control >= 0xC0) {
                needProps = false;
                readProperties();
            }

            else if (needProps)
                throw new CorruptedDataException();

            else if (control >= 0xA0)
                lzDecoder.reset();

            buffer.prepareInput(input, compressedSize);
        }

        else {
            // Uncompressed chunks may only be 0x01 or 0x02.
            if (control > 0x02)
                throw new CorruptedDataException();

            chunkCompressed = false;
            pendingBytes = input.readUnsignedShort() + 1;
        }
    }

    private void readProperties() throws IOException {
        int props = input.readUnsignedByte();

        // The byte encodes (pb * 5 + lp) * 9 + lc, so 224 is the largest allowed; e.g. 93 gives pb
        // 2, lp 0, lc 3.
        if (props > (4 * 5 + 4) * 9 + 8)
            throw new CorruptedDataException();

        int pb = props / (9 * 5);
        props -= pb * 9 * 5;
        int lp = props / 9;
        int lc = props - lp * 9;

        if (lc + lp > 4)
            throw new CorruptedDataException();

        lzDecoder = new LzmaChunkDecoder(window, buffer, lc, lp, pb);
    }

    @Override
    public int available() throws IOException {
        if (input == null)
            throw new JsonException("Stream closed");

        if (ioError != null)
            throw ioError;

        // Only the uncompressed bytes left in the current chunk are reported.
        return pendingBytes;
    }

    @Override
    public void close() throws IOException {
        if (input != null) {
            try {
                input.close();
            } finally {
                // input is cleared even if closing throws, so the stream counts as closed either
                // way.
                input = null;
            }
        }
    }
}
