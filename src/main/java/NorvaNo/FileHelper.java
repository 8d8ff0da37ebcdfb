package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import rssbus.RSBException;

/**
 * Helpers of the file operations (FILEOPS): paths given as URIs, errors, and the time stamps
 * the operations report.
 */
public final class FileHelper
{
    private FileHelper()
    {
    }

    /**
     * The path with its %XX escapes decoded in the given character set ("my%20file.txt" gives
     * "my file.txt"; a '+' stays as it is).
     *
     * @throws UnsupportedEncodingException when the character set is unknown.
     */
    public static String resolvePath(String path, String encoding) throws UnsupportedEncodingException
    {
        // Without a '%' there is nothing to decode, and the character set is never looked up, so
        // an unknown encoding fails only for a path holding an escape.
        if (path == null || path.indexOf('%') < 0)
        {
            return path;
        }
        Charset cs;
        try
        {
            cs = Charset.forName(encoding);
        }
        catch (Exception e)
        {
            // Charset.forName throws unchecked exceptions for a null, malformed or unsupported
            // name; they become the checked exception the method declares.
            throw new UnsupportedEncodingException(encoding);
        }
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < path.length())
        {
            char c = path.charAt(i);
            // A '%' not followed by two hex digits is kept as it is: "50%" or "%4" stay unchanged.
            if (c == '%' && i + 2 < path.length() && isHex(path.charAt(i + 1)) && isHex(path.charAt(i + 2)))
            {
                bytes.write(Integer.parseInt(path.substring(i + 1, i + 3), 16));
                i += 3;
                continue;
            }
            // Consecutive escapes are gathered as bytes and decoded together, so "%C3%A9" in UTF-8
            // gives one character rather than two broken ones.
            if (bytes.size() > 0)
            {
                out.append(new String(bytes.toByteArray(), cs));
                bytes.reset();
            }
            out.append(c);
            i++;
        }
        // Escapes at the very end of the path are still waiting here.
        if (bytes.size() > 0)
        {
            out.append(new String(bytes.toByteArray(), cs));
        }
        return out.toString();
    }

    private static boolean isHex(char c)
    {
        return Character.digit(c, 16) >= 0;
    }

    /** Throws an error of the file operations with the message. */
    public static void fail(String message) throws RSBException
    {
        throw new RSBException("file", message);
    }

    /** Throws an error of the file operations with the message, caused by the exception. */
    public static void fail(Exception cause, String message) throws RSBException
    {
        throw new RSBException("file", message, cause);
    }

    /** The message of an exception, or its class name when it has none. */
    public static String describe(Exception e)
    {
        String m = e.getMessage();
        // An empty message counts as none.
        return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;
    }

    /** The current time as the file operations report it (RFC 1123 style, local time zone). */
    public static String now()
    {
        // A new formatter on each call, as SimpleDateFormat instances are not thread-safe;
        // Locale.US keeps day and month names in English whatever the default locale.
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US).format(new Date());
    }
}
