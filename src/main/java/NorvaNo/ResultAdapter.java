package NorvaNo;

import java.io.IOException;

import rssbus.RSBException;

/**
 * Puts a row reader (the XML handler, or the XML table reader) at the end of a read whose data is
 * not parsed as one whole: each document that ends (close) is read into rows at once, so that
 * several documents loaded one after the other each give their rows. As an {@link Observer} it
 * takes characters, as a {@link Stream} bytes.
 */
public class ResultAdapter implements Observer, Stream
{
    private final TextSink handler;
    private final XmlTableHandler listener;
    /**
     * Bytes for the text handler are always decoded as UTF-8, whatever the document declares.
     */
    private final ChunkDecoder decoder = new ChunkDecoder(java.nio.charset.StandardCharsets.UTF_8);

    public ResultAdapter(TextSink handler)
    {
        this.handler = handler;
        this.listener = null;
    }

    public ResultAdapter(XmlTableHandler listener)
    {
        this.handler = null;
        this.listener = listener;
    }

    @Override
    public void write(char[] chars, int offset, int length) throws Exception
    {
        if (handler != null)
        {
            handler.write(chars, offset, length);
        }
        else
        {
            // The XML table reader takes text as strings.
            listener.write(new String(chars, offset, length));
        }
    }

    /** The document has ended: it is read into rows. */
    @Override
    public void close() throws IOException
    {
        try
        {
            if (handler != null)
            {
                // Whatever the decoder gives at finish goes to the handler before the flush, so
                // the end of the document is read too.
                String rest = decoder.finish();
                handler.write(rest.toCharArray(), 0, rest.length());
                handler.flush();
            }
            else
            {
                listener.flush();
            }
        }
        catch (RSBException e)
        {
            // close may throw only IOException, so the RSBException travels as its cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public boolean canSeek()
    {
        return false;
    }

    @Override
    public void seek(long offset, DataContext origin) throws IOException
    {
        throw new IOException("The data cannot be positioned.");
    }

    @Override
    public int read(byte[] buffer)
    {
        // The adapter only takes data, so a read always gives -1.
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        return -1;
    }

    @Override
    public void write(byte[] data) throws IOException
    {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int count) throws IOException
    {
        if (listener != null)
        {
            // The table reader gets the bytes as they are, with no decoding.
            listener.write(data, offset, count);
        }
        else
        {
            String text = decoder.decode(data, offset, count);
            handler.write(text.toCharArray(), 0, text.length());
        }
    }

    /** Nothing is passed on before the document ends. */
    @Override
    public void flush()
    {
    }
}
