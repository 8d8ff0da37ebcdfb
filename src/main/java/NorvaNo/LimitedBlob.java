/*
 * Wraps another Blob so that reads report and return no more than a fixed byte limit, while the
 * write and search methods throw not-supported errors. getBytes keeps its consumed count across
 * calls, so the limit caps the total read and not each single call.
 */
package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

// Blob class implementation that limits the amount of data that can be read.
public class LimitedBlob implements java.sql.Blob {
    private int limit;
    private int consumed;
    private Blob delegate;
    
    public LimitedBlob(Blob blob, int limit) {
        this.delegate = blob;
        this.limit = limit;
        this.consumed = 0;
    }
    
    public long length() throws SQLException {
        return (delegate.length() > limit ? limit : delegate.length());
    }
    
    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] result;
        // Reads in full while the running total stays within the limit, and otherwise reads only
        // what is left. With limit 100, consumed 90 and length 20, only 10 bytes are read and
        // consumed becomes 100.
        if ( (consumed + length) <= limit ) {
            result = delegate.getBytes(pos, length);
            consumed += length;
        } else {
            int toRead = limit - consumed;
            result = delegate.getBytes(pos, toRead);
            consumed = limit;
        }
        return result;
    }
    
    /**
     * The underlying stream must be a ByteArrayInputStream, or the cast throws ClassCastException.
     */
    public InputStream getBinaryStream() throws SQLException {
        return new LimitedInputStream(
                (ByteArrayInputStream)delegate.getBinaryStream(), limit);
    }


    public long position(byte[] pattern, long start) throws SQLException {
        throw UrlUtil.notSupported("position() is not supported.");
    }

    public long position(Blob pattern, long start) throws SQLException {
        throw UrlUtil.notSupported("position() is not supported.");
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw UrlUtil.notSupported("setBytes() is not supported.");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len)
            throws SQLException {
        throw UrlUtil.notSupported("setBytes() is not supported.");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw UrlUtil.notSupported("setBinaryStream() is not supported.");
    }

    /**
     * Truncating only replaces the limit; the underlying blob is untouched and the consumed count
     * is not reset.
     */
    public void truncate(long len) throws SQLException {
        limit = (int)len;
    }


    public void free() throws SQLException {
        // Do nothing...
    }


    public InputStream getBinaryStream(long pos, long length)
            throws SQLException {
        return new LimitedInputStream((ByteArrayInputStream)delegate.getBinaryStream(
                pos,length), limit);
    }
}
