package NorvaNo;

/**
 * Receives the events of a streaming {@link JsonPath} parse. Names are the keys of object members,
 * "" for array elements and "json" for the root value; with the FireEventsOnBrackets option the
 * brackets "{", "[", "}" and "]" arrive as names of their own.
 */
public interface JsonPathListener {
    /** The text of a scalar value (strings unescaped, numbers and literals as written). */
    void onValue(String value);

    /** An element (or, with bracket events, an opening bracket) starts. */
    void onStart(String name);

    /** An element (or a closing bracket) ends. */
    void onEnd(String name);

    /** Not raised for JSON, which has no attributes. */
    void onAttribute(int level, String currentPath);

    /** A comment, raised only when comments are allowed (lenient parsing). */
    void onComment(String text);

    /** Not raised for JSON, which has no processing instructions. */
    void onProcessing(String text);

    /**
     * The document begins, before any of its element events.
     */
    void onStartDocument();

    /**
     * The document ends; the stream parser's adapter ignores this event.
     */
    void onEndDocument();
}
