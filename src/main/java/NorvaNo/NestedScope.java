package NorvaNo;

import java.util.ArrayList;

/**
 * One scope of a {@link NestedBuffer}: the text and key/value pairs written while the element at
 * an XML path is open. Text comes in parts: {@link #addText} starts a part, {@link #appendText}
 * continues the last one; the scope's text ({@link #toString}) is all parts in order.
 */
class NestedScope
{
    private final String xpath;
    /** The flag the buffer's tree gives its scopes (kept as given). */
    private final boolean emitOnWrite;
    private final ArrayList<StringBuilder> parts = new ArrayList<StringBuilder>();
    private final ArrayList<String> keys = new ArrayList<String>();
    private final ArrayList<String> values = new ArrayList<String>();
    private boolean finished;

    NestedScope(String xpath, boolean emitOnWrite)
    {
        this.xpath = xpath;
        this.emitOnWrite = emitOnWrite;
    }

    /** Adds the text to the last part (a first part when there is none). */
    void appendText(String text)
    {
        if (parts.isEmpty()) {
            parts.add(new StringBuilder());
        }
        if (text != null) {
            parts.get(parts.size() - 1).append(text);
        }
    }

    /** Starts a new part with the text. */
    void addText(String text)
    {
        parts.add(new StringBuilder(text == null ? "" : text));
    }

    void addKeyValue(String key, String value)
    {
        keys.add(key);
        values.add(value);
    }

    /** Marks the element of the scope as closed; the scope keeps what it holds. */
    void finish()
    {
        finished = true;
    }

    /** The scope's text: its parts in order. */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (StringBuilder part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
