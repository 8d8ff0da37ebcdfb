/*
 * Adapts an OutputStream to the Stream interface. Writes, flush and close pass straight through to
 * it, every read returns -1, and seek does nothing, matching canSeek returning false.
 */
package NorvaNo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
* Write-only stream that forwards written bytes to an output stream or file.
*/
public class FileDataSink implements Stream
{
    OutputStream stream;

    /**
     * The path-only form appends to an existing file rather than truncating it.
     */
    public FileDataSink(String path) throws FileNotFoundException
    {
        this(path, true);
    }
    
    public FileDataSink(String path, boolean append) throws FileNotFoundException
    {
        // FileOutputStream creates the file if it is missing; with append false, existing content
        // is truncated.
        if (append)
        {
            stream = new FileOutputStream(path, true);
        }
        else
        {
            stream = new FileOutputStream(path, false);
        }
    }
    
    /**
     * Wraps a caller-supplied stream, which close will also close.
     */
    public FileDataSink(OutputStream stream)
    {
        this.stream = stream;
    }
    
    @Override
    public boolean canSeek() {
        return false;
    }

    /**
     * Ignores the position, because this sink cannot seek.
     */
    @Override
    public void seek(long position, DataContext dataContext) {
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return -1;
    }

    @Override
    public void write(byte[] data) throws IOException {
        stream.write(data);
    }

    @Override
    public void write(byte[] data, int offset, int count) throws IOException {
        stream.write(data, offset, count);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }    
}
