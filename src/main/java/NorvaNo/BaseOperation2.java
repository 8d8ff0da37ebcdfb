package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Base of the operations that read an XML resource through an {@link XmlRowReader}: the
 * subclass sets up the reader, {@link #runRequest(RSBContext)} loads the uri input into it (the
 * rows go to the reader's listener), and a failure is kept in {@link #readError} (and
 * {@link #error}) for the subclass to throw once the read is over.
 */
public class BaseOperation2 extends UriDataLoader
{
    /** The reader the resource goes to; null to load the resource without parsing it. */
    protected XmlRowReader reader;
    /** The decoding input: NONE, or how the data is encoded (BASE64, HTML, XML). */
    protected String decoding = "NONE";
    /** True when the data is used as it comes (decoding NONE). */
    protected boolean skipDecoding = true;
    /** The error of the last read, or null. */
    protected RSBException readError;
    /** The HTTP request of the last read (its response headers), or null for other sources. */
    protected ChunkedWriter response;

    /** Loads the resource named by the uri input (or the text input) into the reader. */
    protected void runRequest(RSBContext context) throws RSBException
    {
        readError = null;
        this.handler = reader;
        this.encoding = decoding == null ? "NONE" : decoding.toUpperCase();
        this.utf8 = skipDecoding;
        try
        {
            load(context, context.getInput("uri"));
        }
        catch (RSBException e)
        {
            readError = e;
        }
        finally
        {
            response = pagingState;
        }
        if (readError == null && error != null)
        {
            readError = error;
        }
        error = readError;
    }

    /** Stops the read: no more rows are handed over and the loader is closed. */
    public void cancel()
    {
        if (reader != null)
        {
            reader.stop();
        }
        close();
    }
}
