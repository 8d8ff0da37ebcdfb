/*
 * Exposes a byte array as a read-only JDBC Blob with the 1-based positions JDBC uses. Length and
 * reads come straight from the array, while each search, write and truncate method throws an
 * SQLException from UrlUtil. getBytes and the ranged getBinaryStream run checkRange before
 * touching the array, and free does nothing.
 */
package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

class ByteArrayBlob implements Blob {
    
    private byte[] bytes;
    
    public ByteArrayBlob(byte[] bytes) {
        // The array is kept as passed, not copied, so later changes by the caller show up in every
        // read.
        this.bytes = bytes;
    }

    @Override
    public long length() throws SQLException {
        return bytes.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        // Position 1 maps to index 0. For a 10-byte array, getBytes(3, 4) copies indices 2 to 5,
        // and getBytes(8, 4) fails the length check because 7 + 4 exceeds 10.
        checkRange(pos, length);
        byte[] subResult = new byte[length];
        System.arraycopy(bytes, (int)pos - 1, subResult, 0, (int)length);
        return subResult;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        throw UrlUtil.newSqlException("position() is not supported.");
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        throw UrlUtil.newSqlException("position() is not supported.");
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw UrlUtil.newSqlException("setBytes() is not supported.");
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw UrlUtil.newSqlException("setBytes() is not supported.");
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw UrlUtil.newSqlException("setBinaryStream() is not supported.");
    }

    @Override
    public void truncate(long len) throws SQLException {
        throw UrlUtil.newSqlException("truncate() is not supported.");
    }

    @Override
    public void free() throws SQLException {
        // Do nothing.
    }

    @Override
    public InputStream getBinaryStream(long pos, long len) throws SQLException {
        checkRange(pos, len);
        // The same range rule as getBytes applies; the stream covers len bytes starting at index
        // pos - 1.
        return new ByteArrayInputStream(bytes, (int)pos - 1, (int)len);
    }
    
    /**
     * Checks that pos lies within the underlying buffer and pos plus length does not exceed its size.
     */
    private void checkRange(long pos, long length) throws SQLException {
        // Converts to a 0-based index; an empty array makes every pos fail the first check.
        int p = (int)pos - 1;
        if (p < 0 || p >= bytes.length) {
            throw UrlUtil.newSqlException(ExceptionHelper.format( 
                    "{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos", 1, length()));
        }
        if (p + length > bytes.length) {
            throw UrlUtil.newSqlException(ExceptionHelper.format( 
                    "{0} out of range: The '{1}' must be less than {2}.", "Length", "length", bytes.length));
        }
    }

}
