package NorvaNo;

import java.nio.charset.Charset;

/**
 * Base class for byte writing, the counterpart of {@link ByteReader}: concrete classes write the
 * raw bytes, and text goes through them in the given charset.
 */
public abstract class ByteWriter {

    /** Writes length bytes of data from offset. */
    public abstract void write(byte[] data, int offset, int length) throws Exception;

    /** Writes the text encoded in the charset, without a length or a terminator. */
    public void writeString(String text, Charset charset) throws Exception {
        // No length is written, so the reader must know where the text ends. Chars the charset
        // cannot map are replaced by String.getBytes.
        byte[] bytes = text.getBytes(charset);
        write(bytes, 0, bytes.length);
    }
}
