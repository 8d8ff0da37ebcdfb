package NorvaNo;

/**
 * Incremental reader of delimited text (CSV, tab separated, any delimiter). Text is fed in
 * chunks with {@link #parse(String)} (a chunk may end anywhere, even inside a quoted value or
 * between CR and LF); {@link #flush()} ends the input. Each value goes to the listener, followed
 * by the end of its row.
 *
 * <p>Rules: a value that starts with the quote character runs to the matching quote; inside it
 * the delimiter and line breaks are plain text, and a doubled quote (or the escape character
 * followed by a quote) stands for one quote. Rows end at CR LF, LF or CR, or at the given row
 * delimiter. A blank line is a row with one empty value. A trailing line break at the end of the
 * input does not make an extra row.
 */
public class DelimitedParser
{
    private static final int FIELD_START = 0;
    private static final int UNQUOTED = 1;
    private static final int QUOTED = 2;
    private static final int AFTER_QUOTED = 3;

    private final DelimitedParserListener listener;
    private final String delimiter;
    private final char quote;
    private final char escape;
    private final String rowDelimiter;

    private final StringBuilder buffer = new StringBuilder();
    private final StringBuilder field = new StringBuilder();
    private int state = FIELD_START;
    private int valuesInRow = 0;
    private boolean lastQuoted = false;
    private boolean fieldQuoted = false;
    /**
     * Set when a CR ended the buffered text and was taken as a row end; an LF at the start of the
     * next chunk then belongs to the same break and is dropped.
     */
    private boolean skipLineFeed = false;
    private long line = 1;

    /** A parser with the given one-character delimiter, double quotes and the usual line breaks. */
    public DelimitedParser(DelimitedParserListener listener, char delimiter)
    {
        this(listener, String.valueOf(delimiter), '"', (char) 0, null);
    }

    /**
     * @param delimiter the text between values (one or more characters)
     * @param quote the quote character, 0 for none
     * @param escape a character that makes the next quote literal inside a quoted value, 0 for none
     * @param rowDelimiter the text between rows, or null/empty for CR LF, LF or CR
     */
    public DelimitedParser(DelimitedParserListener listener, String delimiter, char quote, char escape, String rowDelimiter)
    {
        this.listener = listener;
        // An empty delimiter would match at every position with length 0, so it falls back to a
        // comma.
        this.delimiter = (delimiter == null || delimiter.isEmpty()) ? "," : delimiter;
        this.quote = quote;
        this.escape = escape;
        this.rowDelimiter = (rowDelimiter == null || rowDelimiter.isEmpty()) ? null : rowDelimiter;
    }

    /** True when the value last given to the listener was written in quotes. */
    public boolean wasQuoted()
    {
        return lastQuoted;
    }

    /** The line (from 1) the parser has reached, counting line breaks inside quoted values too. */
    public long getLine()
    {
        return line;
    }

    /** Reads the next chunk of text. */
    public void parse(String text)
    {
        if (text == null || text.isEmpty())
        {
            return;
        }
        buffer.append(text);
        process(false);
    }

    /** Ends the input: a last row without a line break is given to the listener. */
    public void flush()
    {
        process(true);
        // A row is still open when a value was started or a delimiter was seen: "a," ends with the
        // values "a" and "". After a trailing line break all three are reset, so no extra row is
        // made.
        if (state != FIELD_START || field.length() > 0 || valuesInRow > 0)
        {
            // A quote left open at the end of input still gives a quoted value.
            if (state == QUOTED || state == AFTER_QUOTED)
            {
                fieldQuoted = true;
            }
            emitValue();
            emitRow();
        }
        state = FIELD_START;
        skipLineFeed = false;
    }

    private void process(boolean end)
    {
        int pos = 0;
        int len = buffer.length();
        loop:
        while (pos < len)
        {
            char c = buffer.charAt(pos);
            // Checked before the state so the dropped LF is never taken as text or as a second row
            // end.
            if (skipLineFeed)
            {
                skipLineFeed = false;
                if (c == '\n')
                {
                    pos++;
                    continue;
                }
            }
            switch (state)
            {
                case QUOTED:
                {
                    // When escape equals quote, the doubled-quote branch below handles it instead.
                    if (escape != 0 && escape != quote && c == escape)
                    {
                        // An escape as the last buffered character stays in the buffer until the
                        // next chunk shows what follows; at the end of input it is kept as text.
                        if (pos + 1 >= len)
                        {
                            if (!end)
                            {
                                break loop;
                            }
                            field.append(c);
                            pos++;
                        }
                        else
                        {
                            char next = buffer.charAt(pos + 1);
                            if (next == quote || next == escape)
                            {
                                field.append(next);
                                pos += 2;
                            }
                            else
                            {
                                field.append(c);
                                pos++;
                            }
                        }
                    }
                    else if (c == quote)
                    {
                        // A quote at the end of the chunk may be the first half of a doubled
                        // quote, so it waits for more text.
                        if (pos + 1 >= len)
                        {
                            if (!end)
                            {
                                break loop;
                            }
                            state = AFTER_QUOTED;
                            pos++;
                        }
                        else if (buffer.charAt(pos + 1) == quote)
                        {
                            field.append(quote);
                            pos += 2;
                        }
                        else
                        {
                            // Text between the closing quote and the next delimiter is appended to
                            // the value: "ab"c gives abc.
                            state = AFTER_QUOTED;
                            pos++;
                        }
                    }
                    else
                    {
                        // Only LF advances the line count here, so a quoted break written as a
                        // lone CR is not counted.
                        if (c == '\n')
                        {
                            line++;
                        }
                        field.append(c);
                        pos++;
                    }
                    break;
                }
                default:
                {
                    // A quote opens a quoted value only at the start of a value; anywhere else it
                    // is plain text.
                    if (state == FIELD_START && quote != 0 && c == quote)
                    {
                        state = QUOTED;
                        fieldQuoted = true;
                        pos++;
                        break;
                    }
                    // The delimiter is tried before the row end. -1 means the buffer ends partway
                    // through a possible match, so reading stops and waits for the rest.
                    int d = match(delimiter, pos, end);
                    if (d < 0)
                    {
                        break loop;
                    }
                    if (d > 0)
                    {
                        emitValue();
                        pos += d;
                        break;
                    }
                    int r = matchRowEnd(pos, end);
                    if (r < 0)
                    {
                        break loop;
                    }
                    if (r > 0)
                    {
                        emitValue();
                        emitRow();
                        pos += r;
                        // Counted once per row end, so CR LF advances the line by one.
                        line++;
                        break;
                    }
                    field.append(c);
                    // AFTER_QUOTED is kept, so a later quote in the same value is not treated as
                    // opening a new quoted value.
                    if (state == FIELD_START)
                    {
                        state = UNQUOTED;
                    }
                    pos++;
                    break;
                }
            }
        }
        // Only consumed text is removed; a held-back tail (partial delimiter, quote or escape) is
        // read again with the next chunk.
        buffer.delete(0, pos);
    }

    /** Length of the token at pos; 0 when it is not there; -1 when more text is needed to tell. */
    private int match(String token, int pos, boolean end)
    {
        int len = buffer.length();
        for (int i = 0; i < token.length(); i++)
        {
            if (pos + i >= len)
            {
                // At the end of input a partial token is not a match and its characters are read
                // as text.
                return end ? 0 : -1;
            }
            if (buffer.charAt(pos + i) != token.charAt(i))
            {
                return 0;
            }
        }
        return token.length();
    }

    private int matchRowEnd(int pos, boolean end)
    {
        // With a custom row delimiter, CR and LF are plain value text.
        if (rowDelimiter != null)
        {
            return match(rowDelimiter, pos, end);
        }
        char c = buffer.charAt(pos);
        if (c == '\n')
        {
            return 1;
        }
        if (c == '\r')
        {
            if (pos + 1 < buffer.length())
            {
                // CR LF is one break of length 2; a CR followed by anything else is a break of
                // length 1.
                return buffer.charAt(pos + 1) == '\n' ? 2 : 1;
            }
            // A CR at the end of the chunk: the LF that may follow in the next chunk is skipped.
            skipLineFeed = true;
            return 1;
        }
        return 0;
    }

    private void emitValue()
    {
        String value = field.toString();
        field.setLength(0);
        // Set before the listener is called, so wasQuoted() inside addValue describes this value.
        lastQuoted = fieldQuoted;
        fieldQuoted = false;
        state = FIELD_START;
        // Lets flush tell that a row is open after a trailing delimiter.
        valuesInRow++;
        listener.addValue(value);
    }

    private void emitRow()
    {
        valuesInRow = 0;
        state = FIELD_START;
        listener.endRow();
    }
}
