package NorvaNo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;

/**
 * Reads DEFLATE-compressed data from an input stream and serves it inflated. Subclasses read
 * their own header from {@link #input} and check their trailer in {@link #verifyTrailer()},
 * which runs when the compressed data ends; used as is, it reads raw DEFLATE data.
 */
class InflaterStreamBase extends InputStream
{
    /** The compressed input. */
    protected InputStream input;

    /** Bytes of the compressed input used so far (headers, compressed data and trailers). */
    protected long position = 0;

    private final java.util.zip.Inflater inflater;
    private final byte[] buffer;
    private int bufferLength = 0;
    private boolean finished = false;
    private boolean closed = false;
    private final byte[] single = new byte[1];

    public InflaterStreamBase(InputStream input, java.util.zip.Inflater inflater, int bufferSize)
    {
        if (input == null || inflater == null)
            throw new NullPointerException();
        if (bufferSize <= 0)
            throw new IllegalArgumentException("The buffer size must be positive.");
        this.input = input;
        this.inflater = inflater;
        this.buffer = new byte[bufferSize];
    }

    @Override
    public int read()
    throws IOException
    {
        // The mask keeps the byte 0xFF as 255, apart from the -1 that means end.
        return read(single, 0, 1) == -1 ? -1 : (single[0] & 0xFF);
    }

    /**
     * Inflates into buffer; -1 once the compressed data and its trailer are done. Data that is no
     * valid DEFLATE, or input that ends early, fails with an IOException.
     */
    @Override
    public int read(byte[] b, int off, int len)
    throws IOException
    {
        if (closed)
            throw new IOException("Stream closed");
        if (off < 0 || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        // A zero-length read returns 0 even at the end, as InputStream requires.
        if (len == 0)
            return 0;
        // Once finished, every later read gives -1 without checking the trailer again.
        if (finished)
            return -1;

        while (true)
        {
            int n;
            try
            {
                n = inflater.inflate(b, off, len);
            }
            catch (DataFormatException e)
            {
                throw new IOException("Invalid compressed data: " + e.getMessage(), e);
            }
            if (n > 0)
                return n;
            if (inflater.finished())
            {
                finished = true;
                // Input handed to the inflater past the end of the data is not used yet.
                position -= inflater.getRemaining();
                // position now counts exactly the bytes up to the end of the compressed data, so a
                // trailer read with readBytes continues from there.
                verifyTrailer();
                return -1;
            }
            if (inflater.needsDictionary())
                throw new IOException("The compressed data needs a preset dictionary.");
            if (inflater.needsInput())
                fill();
        }
    }

    private void fill()
    throws IOException
    {
        int n = input.read(buffer, 0, buffer.length);
        if (n < 0)
            throw new EOFException("Unexpected end of the compressed data.");
        bufferLength = n;
        // position counts every byte handed to the inflater; the unused tail is taken off when the
        // data ends.
        position += n;
        // The inflater's input is always a tail of buffer[0, bufferLength), which readBytes relies
        // on to find the unused bytes.
        inflater.setInput(buffer, 0, n);
    }

    /**
     * Reads count bytes that follow the compressed data (a trailer): first those the inflater
     * did not use, then from the input.
     */
    protected byte[] readBytes(int count)
    throws IOException
    {
        byte[] out = new byte[count];
        int got = 0;
        int remaining = inflater.getRemaining();
        if (remaining > 0)
        {
            int take = Math.min(remaining, count);
            // The unused bytes are the last 'remaining' bytes of the buffer; e.g. bufferLength 100
            // with 8 remaining starts the copy at index 92.
            System.arraycopy(buffer, bufferLength - remaining, out, 0, take);
            // Later calls must not see these bytes again.
            inflater.setInput(buffer, bufferLength - remaining + take, remaining - take);
            got = take;
        }
        while (got < count)
        {
            int n = input.read(out, got, count - got);
            if (n < 0)
                throw new EOFException("Unexpected end of the stream: the trailer is incomplete.");
            got += n;
        }
        // count includes the bytes taken from the buffer, since they were taken off position when
        // the data ended.
        position += count;
        return out;
    }

    /**
     * Checks what follows the compressed data; raw DEFLATE has nothing there.
     */
    protected void verifyTrailer()
    throws IOException
    {
    }

    @Override
    public void close()
    throws IOException
    {
        if (!closed)
        {
            // Later calls do nothing; only the first ends the inflater and closes the input, both
            // of which this stream owns.
            closed = true;
            inflater.end();
            input.close();
        }
    }
}
