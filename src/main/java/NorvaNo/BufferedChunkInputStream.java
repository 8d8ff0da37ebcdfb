/*
 * Wraps another InputStream and serves reads from a 65536-byte array that is refilled by one read
 * of the wrapped stream whenever pos reaches limit. hasMoreBytes and both read methods share pos
 * and limit, so bytes fetched by a refill in hasMoreBytes are returned by the next read. limit
 * holds the wrapped stream's last result, which is -1 once it reaches end of stream.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from the wrapped stream in buffered chunks.
 */
class BufferedChunkInputStream extends InputStream {

    private InputStream in = null;
    private byte[] buf = new byte[32 * 1024 * 2];
    private int limit = 0;
    private int pos = 0;


    public BufferedChunkInputStream(InputStream in) {
        this.in = in;
    }


    public boolean hasMoreBytes() throws IOException {
        // refresh the buffer
        if (pos >= limit) {
            limit = in.read(buf);
            pos = 0;
        }
        return pos < limit;
    }


    @Override
    public int available() throws IOException {
        return in.available();
    }


    @Override
    public int read() throws IOException {
        if (pos >= limit) {
            limit = in.read(buf);
            pos = 0;
        }
        // When the refill returned -1 at end of stream, that value is returned as is; otherwise
        // the next buffered byte is masked to 0..255 so it is not read as negative.
        int res = limit;
        if (res > 0) {
            res = buf[pos++] & 0xff;

        }
        return res;
    }


    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int res = 0;
        int toMove = 0;
        // Keeps refilling until len bytes are copied, so it blocks for the whole request. For len
        // 100000 it copies 65536, refills, then copies 34464. It returns -1 only when end of
        // stream comes before any byte was copied, and 0 when len is 0.
        while (res < len) {
            if (pos >= limit) {
                limit = in.read(buf);
                pos = 0;
            }
            if (limit <= 0) {
                return (res == 0 ? -1 : res);

            } else {
                toMove = Math.min(limit - pos, len - res);
                System.arraycopy(buf, pos, b, off, toMove);
                res += toMove;
                off += toMove;
                pos += toMove;
            }
        }
        return res;
    }


    @Override
    public void close() throws IOException {
        in.close();
    }
}
