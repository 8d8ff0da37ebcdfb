package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Base64 over data written in pieces: mode 1 encodes, mode 0 decodes. Data is buffered until
 * {@link #finish(int)}, then the result is read with {@link #toByteArray()}. Encoded output is
 * broken into lines of the line length (76 by default) with CRLF.
 */
public class ZBase64Writer {
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private byte[] output = new byte[0];
    private int mode = 1;
    private int lineLength = 76;

    /** The listener and owner of the original component; events are not raised here. */
    public ZBase64Writer(Object listener, Object parentObject) {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLineLength(int lineLength) {
        this.lineLength = lineLength;
    }

    public void write(byte[] data) {
        if (data != null) {
            input.write(data, 0, data.length);
        }
    }

    /**
     * Ends the data and makes the result; the flags of the original component (2: last block) do
     * not change it here.
     */
    public void finish(int flags) throws ZlibFormatException {
        byte[] data = input.toByteArray();
        try {
            if (mode == 0) {
                output = Base64.getMimeDecoder().decode(data);
            } else if (lineLength > 0 && lineLength < Integer.MAX_VALUE) {
                int line = Math.max(4, lineLength / 4 * 4);
                output = Base64.getMimeEncoder(line, new byte[] { '\r', '\n' }).encode(data);
            } else {
                output = Base64.getEncoder().encode(data);
            }
        } catch (IllegalArgumentException ex) {
            throw new ZlibFormatException(ex);
        }
        input.reset();
    }

    public byte[] toByteArray() {
        return output.clone();
    }
}
