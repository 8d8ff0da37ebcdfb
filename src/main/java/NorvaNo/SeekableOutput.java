package NorvaNo;

import java.io.OutputStream;

/**
 * SeekableOutput
 * Output stream with writing cursor position control
 */
interface SeekableOutput {
    void write(byte[] b, int off, int len);
    long position();
    void setPosition(long value);
    OutputStream getStream();
    long size();
}
