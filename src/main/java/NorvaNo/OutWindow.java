package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The dictionary of the LZMA decoder: a circular buffer of the latest output, written to the
 * output stream whenever it wraps and on flush.
 */
class OutWindow {

    private byte[] buffer;
    private int pos;
    private int windowSize = 0;
    private int streamPos;
    private OutputStream stream;

    void create(int windowSize) {
        if (buffer == null || this.windowSize != windowSize)
            buffer = new byte[windowSize];
        this.windowSize = windowSize;
        pos = 0;
        streamPos = 0;
    }

    void setStream(OutputStream stream) throws IOException {
        releaseStream();
        this.stream = stream;
    }

    void releaseStream() throws IOException {
        flush();
        stream = null;
    }

    /** Starts empty unless solid, which keeps the history of the previous run. */
    void init(boolean solid) {
        if (!solid) {
            streamPos = 0;
            pos = 0;
        }
    }

    void flush() throws IOException {
        int size = pos - streamPos;
        if (size == 0)
            return;
        stream.write(buffer, streamPos, size);
        if (pos >= windowSize)
            pos = 0;
        streamPos = pos;
    }

    /** Repeats len bytes starting distance + 1 bytes back. */
    void copyBlock(int distance, int len) throws IOException {
        int from = pos - distance - 1;
        if (from < 0)
            from += windowSize;
        for (; len != 0; len--) {
            if (from >= windowSize)
                from = 0;
            buffer[pos++] = buffer[from++];
            if (pos >= windowSize)
                flush();
        }
    }

    void putByte(byte b) throws IOException {
        buffer[pos++] = b;
        if (pos >= windowSize)
            flush();
    }

    /** The byte distance + 1 bytes back (0 is the last one written). */
    byte getByte(int distance) {
        int at = pos - distance - 1;
        if (at < 0)
            at += windowSize;
        return buffer[at];
    }
}
