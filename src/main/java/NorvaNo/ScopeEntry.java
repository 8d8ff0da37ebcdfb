package NorvaNo;

import java.util.ArrayDeque;

/**
 * The JSON text of one nested object or array that a streaming reader keeps as a single value
 * (an aggregate), written as its events arrive: appendText opens an object, writeValue opens an
 * array (each with the member name when the enclosing container is an object), writePair writes
 * a member or element, and closeTag and finish close the object and the array. Once the
 * container the entry started with is closed, the flag is set and the text is complete.
 */
public class ScopeEntry {
    private final String title;
    private final boolean escapeValues;
    private final boolean trimValues;
    private final boolean nullable;
    private final StringBuilder text = new StringBuilder();
    /** The open containers: '{' or '['; and whether each already has an entry (a comma is due). */
    private final ArrayDeque<Character> open = new ArrayDeque<Character>();
    private final ArrayDeque<Boolean> hasEntry = new ArrayDeque<Boolean>();
    private boolean done = false;
    /**
     * Only the first container opened is the value itself; every later open nests inside it.
     */
    private boolean started = false;

    public ScopeEntry(String title, boolean escapeValues, boolean trimValues, boolean nullable) {
        this.title = title;
        this.escapeValues = escapeValues;
        this.trimValues = trimValues;
        this.nullable = nullable;
    }

    /** The name the entry was opened under (the path of its container). */
    public String getText() {
        return title;
    }

    /** Whether the entry's container has been closed. */
    public boolean getFlag() {
        return done;
    }

    /** Opens an object (a member named name when the enclosing container is an object). */
    public void appendText(String name) {
        openContainer('{', name);
    }

    /** Opens an array (a member named value when the enclosing container is an object). */
    public void writeValue(String value, boolean nullable) {
        openContainer('[', value);
    }

    /** Writes a member (inside an object) or an element (inside an array). */
    public void writePair(String key, String value) {
        // Pairs before the first open, or after the entry is complete, are dropped.
        if (done || open.isEmpty()) {
            return;
        }
        separator();
        // Inside an array the key is dropped and only the value is written.
        if (open.peek() == '{') {
            quote(key == null ? "" : key);
            text.append(':');
        }
        literal(value);
    }

    /** Closes the innermost array. */
    public void finish() {
        closeContainer(']');
    }

    /** Closes the innermost object. */
    public void closeTag() {
        closeContainer('}');
    }

    /** Called when the entry leaves its stack. */
    public void close() {
        // Closes whatever is still open, innermost first, so the text is complete JSON even when
        // events stop early: {"a":[1 becomes {"a":[1]}.
        while (!done && !open.isEmpty()) {
            closeContainer(open.peek() == '{' ? '}' : ']');
        }
    }

    /**
     * e.g. appendText(null), writePair("a","1"), writeValue("b",..), writePair(null,"x"),
     * finish(), closeTag() yields {"a":1,"b":["x"]} when escapeValues is set.
     */
    private void openContainer(char bracket, String name) {
        // Once the first container has closed, further events leave the text unchanged.
        if (done) {
            return;
        }
        // The first container takes no separator or name.
        if (started && !open.isEmpty()) {
            separator();
            if (open.peek() == '{') {
                quote(name == null ? "" : name);
                text.append(':');
            }
        }
        started = true;
        text.append(bracket);
        open.push(bracket);
        hasEntry.push(Boolean.FALSE);
    }

    private void closeContainer(char bracket) {
        if (done || open.isEmpty()) {
            return;
        }
        open.pop();
        hasEntry.pop();
        text.append(bracket);
        if (open.isEmpty()) {
            // Closing the outermost container completes the entry.
            done = true;
        }
    }

    /**
     * The first entry only marks its container; every later entry is preceded by a comma.
     */
    private void separator() {
        if (hasEntry.isEmpty()) {
            return;
        }
        if (hasEntry.peek()) {
            text.append(',');
        } else {
            hasEntry.pop();
            hasEntry.push(Boolean.TRUE);
        }
    }

    private void quote(String s) {
        text.append('"');
        JsonEscaper.appendEscaped(text, s);
        text.append('"');
    }

    /**
     * A value as JSON: JSON tokens (a quoted string token, as the tracked-index tokenizer hands
     * strings over, numbers and literals) as they are, other text as a string.
     */
    private void literal(String value) {
        if (value == null) {
            // A null value is written as JSON null when nullable, else as an empty string.
            text.append(nullable ? "null" : "\"\"");
            return;
        }
        String v = trimValues ? value.trim() : value;
        // A value already wrapped in quotes is taken as a string token and written without
        // escaping.
        boolean token = v.length() > 1 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"';
        // Numbers must match the JSON grammar: "12", "-0.5" and "1e3" stay bare, while "01" and
        // "+1" are quoted. With escaping off, every value is written as is.
        if (token || !escapeValues || v.equals("true") || v.equals("false") || v.equals("null") || v.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            text.append(v);
        } else {
            quote(v);
        }
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
