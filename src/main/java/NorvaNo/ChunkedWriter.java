package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBException;

/**
 * The request of an HTTP read whose body goes, chunk by chunk, to a row reader: it keeps the
 * response headers and cookies (for pushresponseheader and pushresponsecookie) and, unless told
 * to ignore it, hands the Content-Type to the reader so that it can refuse a body of the wrong
 * type.
 */
public class ChunkedWriter extends ExecuteRequest
{
    private final TextSink handler;
    private boolean ignoreContentType;
    private final Hashtable<String, String> headers = new Hashtable<String, String>();
    private final Hashtable<String, String> cookies = new Hashtable<String, String>();

    public ChunkedWriter(QueryExecutor2 context, TextSink handler) throws RSBException
    {
        super(context);
        this.handler = handler;
    }

    /** Whether the Content-Type of the response is not checked. */
    public void setIgnoreContentType(boolean value)
    {
        this.ignoreContentType = value;
    }

    @Override
    public void setHeader(String key, String value)
    {
        // The superclass gets every header, even with a null key or value. The local tables keep
        // only complete ones.
        super.setHeader(key, value);
        if (key == null || value == null)
        {
            return;
        }
        // Names are lower-cased so lookups ignore case. A repeated header is joined: "a" then "b"
        // gives "a, b".
        String name = key.toLowerCase();
        String before = headers.get(name);
        headers.put(name, before == null ? value : before + ", " + value);
        if (name.equals("set-cookie"))
        {
            // Only the name=value before the first ';' is kept: "sid=42; Path=/" stores sid as 42.
            // eq > 0 skips a pair with an empty name. A later cookie of the same name replaces the
            // earlier one.
            String pair = value.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        // ignoreContentType is read when the header arrives, so it must be set before the response
        // headers come.
        if (name.equals("content-type") && !ignoreContentType && handler instanceof XmlRowReader)
        {
            ((XmlRowReader) handler).setContentType(value);
        }
    }

    /** The response headers, by lower-case name. */
    public Hashtable getHeaders()
    {
        return headers;
    }

    /** The cookies the response set, by name. */
    public Hashtable getCookies()
    {
        return cookies;
    }
}
