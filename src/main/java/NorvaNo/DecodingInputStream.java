/*
 * Wraps an input stream and returns its bytes after they pass through a stream decoder. The
 * decoder hands its output back through writeData, which appends it to an in-memory buffer. read
 * serves callers from that buffer and refills it from the wrapped stream only once it is drained.
 * When the wrapped stream ends, the decoder runs once more with null input and the final flag so
 * it can emit what remains. After that, reads return -1.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;

class DecodingInputStream extends InputStream implements ValueSink {

    private InputStream m_WrappedStream = null;
    private byte[] m_DecodeBuffer = new byte[327680];
    private StreamDecoder m_Decoder = null;
    private int m_ActualSize = 0;
    private int m_ReadPosition = 0;
    private byte[] m_ReadBuffer = new byte[1];
    private boolean m_EOF = false;

    public DecodingInputStream(InputStream stream, int encodingType) {
        m_WrappedStream = stream;
        m_Decoder = new StreamDecoder(this, new Object());

        m_Decoder.setEncodingType(encodingType);
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int readCount = -1;

        // Refill only when the buffer is empty. If it is still empty after the refill, both source
        // and decoder are exhausted.
        if(bufferedCount() == 0) {
            fillBuffer();

            if(bufferedCount() == 0) {
                return readCount;
            }
        }

        // At most the buffered count is copied, so a read may return fewer bytes than asked. For
        // example, 10 buffered bytes against a request for 100 return 10.
        if(length <= bufferedCount()) {
            System.arraycopy(m_DecodeBuffer, m_ReadPosition, bytes, offset, length);
            m_ReadPosition += length;
            readCount = length;
        } else {
            readCount = bufferedCount();
            System.arraycopy(m_DecodeBuffer, m_ReadPosition, bytes, offset, readCount);
            m_ReadPosition += readCount;
        }

        return readCount;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Overrides
    // -----------------------------------------------------------------------------------------------------------------

    public int read(final byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    public int read() throws IOException {
        int b = read(m_ReadBuffer, 0, 1);

        if (b < 0)
            return b;

        // Masking to 0..255 keeps a byte such as 0xFF from coming back as -1, which would mean end
        // of stream.
        return m_ReadBuffer[0] & 0xFF;
    }

    // Number of decoded bytes not yet returned to the caller.
    private int bufferedCount() {
        return m_ActualSize - m_ReadPosition;
    }

    public void close() throws IOException {
        m_WrappedStream.close();
    }

    private void fillBuffer() throws IOException {
        int readCount = 0;
        byte[] fillBuffer = new byte[64 * 1024];

        // Both indices are reset so that writeData appends from position zero over the drained
        // buffer.
        m_ReadPosition = 0;
        m_ActualSize = 0;

        // A chunk of input can decode to no output, so reading continues until the decoder emits
        // bytes or the source ends.
        while(bufferedCount() == 0) {
            readCount = m_WrappedStream.read(fillBuffer);

            if(readCount > 0) {
                m_Decoder.setInput(ByteUtils.subArray(fillBuffer, 0, readCount));
                m_Decoder.decode(false);
            } else {
                // m_EOF stops the final decode from running again on later reads.
                if(m_EOF) {
                    break;
                } else {
                    m_Decoder.setInput((byte[]) null);
                    m_Decoder.decode(true);
                    m_EOF = true;
                    break;
                }
            }
        }
    }

    @Override
    public void writeRaw(byte[] bytes) {
    }

    @Override
    public void writeData(byte[] bytes) {
        System.arraycopy(bytes, 0, m_DecodeBuffer, m_ActualSize, bytes.length);
        m_ActualSize += bytes.length;
    }

    @Override
    public void writeField(int i, String s) {
    }
}
