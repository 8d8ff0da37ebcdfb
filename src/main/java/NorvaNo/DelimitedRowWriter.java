package NorvaNo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Writes the rows of {@link RowCommand}s to a stream as delimited text. Settings come from the
 * item: delimiter (first character, default comma), QuoteCharacter (default "), RowDelimiter
 * (default CR LF; 0x.. for hex), Encoding or Charset (default UTF-8), HDR (write the column names
 * before the first inserted row) and StartWithNewLine (begin with a line break because the
 * existing file does not end with one).
 *
 * <p>An insert writes its values; an update writes the row's changed values (the row as it was
 * when none are set); a delete leaves out the rows whose key it names and writes the others.
 * A value is quoted when it holds the delimiter, the quote, a line break, or starts or ends with
 * a space.
 */
public class DelimitedRowWriter
{
    protected final Stream output;
    protected final Charset charset;
    protected final String delimiter;
    protected final char quote;
    protected final String lineEnd;
    private final RSBItem config;
    private boolean started;
    private boolean headerPending;
    private boolean newLinePending;
    private int rowsWritten;

    public DelimitedRowWriter(Stream output, RSBItem config) throws RSBException
    {
        this.output = output;
        this.config = config;
        String delim = attr(config, "delimiter", ",");
        // Only the first character is used: "||" writes "|".
        this.delimiter = delim.isEmpty() ? "," : delim.substring(0, 1);
        String q = attr(config, "QuoteCharacter", "\"");
        // An empty value or NONE turns quoting off, and values are then written as they are.
        this.quote = (q.isEmpty() || q.equalsIgnoreCase("NONE")) ? (char) 0 : q.charAt(0);
        String rd = TextSourceSettings.parseRowDelimiter(attr(config, "RowDelimiter", ""));
        // A row delimiter that parses to nothing falls back to CR LF.
        this.lineEnd = (rd == null || rd.isEmpty()) ? "\r\n" : rd;
        // Encoding wins over Charset when both are set.
        String cs = attr(config, "Encoding", attr(config, "Charset", "UTF-8"));
        this.charset = new CharsetCodec(cs).getCharset();
    }

    /** Writes the command's row. */
    public void execute(RowCommand command) throws RSBException
    {
        if (!started)
        {
            // Read at the first row: the owner may change HDR after building the writer.
            started = true;
            headerPending = isTrue(attr(config, "HDR", "false"));
            newLinePending = isTrue(attr(config, "StartWithNewLine", "false"));
        }
        try
        {
            switch (command.getOperation())
            {
                case INSERT:
                    if (command.getValues() != null)
                    {
                        // The header line is written once, before the first insert that has
                        // values, and uses the column names as its values.
                        if (headerPending)
                        {
                            headerPending = false;
                            writeLine(command.getColumns(), command.getColumns(), command.getValueOffset());
                        }
                        writeLine(command.getValues(), command.getColumns(), command.getValueOffset());
                    }
                    break;
                case UPDATE:
                    if (!command.getColumnValues().isEmpty())
                    {
                        writeLine(command.getColumnValues(), command.getColumnValueNames(), command.getValueOffset());
                    }
                    else
                    {
                        writeLine(command.getRow(), null, command.getValueOffset());
                    }
                    break;
                case DELETE:
                    // A delete aimed at this row writes nothing, which removes it from the output;
                    // other rows are written back unchanged.
                    if (!command.isTargeted())
                    {
                        writeLine(command.getRow(), null, command.getValueOffset());
                    }
                    break;
                default:
                    break;
            }
            // Flushes on the last row so the whole output reaches the stream without waiting for
            // close.
            if (command.isFinalRow())
            {
                output.flush();
            }
        }
        catch (IOException e)
        {
            throw new RSBException("write", "Could not write the row: " + e.getMessage(), e);
        }
    }

    /** The number of lines written, the header line included. */
    public int getRowsWritten()
    {
        return rowsWritten;
    }

    /** Flushes the output; the stream itself is closed by its owner. */
    public void close() throws RSBException
    {
        try
        {
            output.flush();
        }
        catch (IOException e)
        {
            throw new RSBException("write", "Could not write the rows: " + e.getMessage(), e);
        }
    }

    /** Writes one line: the values from offset on; a null value is replaced by the column name. */
    protected void writeLine(List<String> values, List<String> names, int offset) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        // The leading line break is written once, before the first line only.
        if (newLinePending)
        {
            newLinePending = false;
            sb.append(lineEnd);
        }
        sb.append(formatLine(values, names, offset));
        sb.append(lineEnd);
        byte[] bytes = sb.toString().getBytes(charset);
        output.write(bytes, 0, bytes.length);
        // The header line counts as well.
        rowsWritten++;
    }

    /** The text of one line without its line end. */
    protected String formatLine(List<String> values, List<String> names, int offset)
    {
        StringBuilder sb = new StringBuilder();
        // Values before offset are skipped; an offset at or past the end gives an empty line.
        for (int i = offset; i < values.size(); i++)
        {
            if (i > offset)
            {
                sb.append(delimiter);
            }
            sb.append(quoteValue(valueAt(values, names, i)));
        }
        return sb.toString();
    }

    protected static String valueAt(List<String> values, List<String> names, int i)
    {
        String v = values.get(i);
        // A null value is replaced by the column name at the same index, and by an empty string
        // when there is no such name.
        if (v == null && names != null && i < names.size())
        {
            v = names.get(i);
        }
        return v == null ? "" : v;
    }

    private String quoteValue(String value)
    {
        // An empty value is never quoted, so null and empty both come out as nothing between
        // delimiters.
        if (quote == 0 || value.isEmpty())
        {
            return value;
        }
        // Example: say "hi" becomes "say ""hi""" and a value ending in a space is quoted; a space
        // inside, as in a b, is not.
        boolean needs = value.contains(delimiter) || value.indexOf(quote) >= 0 || value.indexOf('\r') >= 0
            || value.indexOf('\n') >= 0 || value.contains(lineEnd) || value.charAt(0) == ' '
            || value.charAt(value.length() - 1) == ' ';
        if (!needs)
        {
            return value;
        }
        String q = String.valueOf(quote);
        return q + value.replace(q, q + q) + q;
    }

    protected static String attr(RSBItem config, String name, String defaultValue)
    {
        try
        {
            String v = config == null ? null : config.getAttr(name);
            return (v == null || v.isEmpty()) ? defaultValue : v;
        }
        catch (RSBException e)
        {
            return defaultValue;
        }
    }

    protected static boolean isTrue(String value)
    {
        // true and yes are matched without regard to case, as is the digit 1; anything else is
        // false.
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"));
    }
}
