package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * The streaming JSON reader the row parsers build on. JSON text goes in through parse or write
 * (it is an {@link Observer}, so it can sit at the end of a download) and comes out as element
 * events in the manner of an XML reader: startElement and endElement with the element name
 * ("json" for the root, "" for array elements, and the brackets "{", "[", "}", "]" on their own),
 * and characters with the text of a scalar value.
 * <p>
 * While it reads it keeps the path of the element it is in ({@link #currentPath}), the stack of
 * names ({@link #tokenStack}), and a {@link Tracker} that collects the values under a root path;
 * with an element map only the mapped paths are collected, under their mapped names, and
 * {@link #getValues()} returns them. Subclasses that build rows override the element events and
 * call up to these.
 */
public class JsonStreamParser extends RestSupport implements Observer {

    /** The stack of names the reader is in, with their positions and types. */
    public static final class TokenStack {
        /**
         * The three lists are parallel: entry i of each describes the same stack level, so push,
         * pop and clear must always change all three together.
         */
        private final ArrayList<String> tokens = new ArrayList<String>();
        private final ArrayList<Integer> indexes = new ArrayList<Integer>();
        private final ArrayList<Integer> types = new ArrayList<Integer>();

        void push(String token, int index, int type) {
            tokens.add(token);
            indexes.add(index);
            types.add(type);
        }

        void pop() {
            int last = tokens.size() - 1;
            // Popping an empty stack does nothing, so an unmatched end event cannot throw here.
            if (last >= 0) {
                tokens.remove(last);
                indexes.remove(last);
                types.remove(last);
            }
        }

        void clear() {
            tokens.clear();
            indexes.clear();
            types.clear();
        }

        public int depth() {
            return tokens.size();
        }

        /** The name at a position ("" outside the stack). */
        public String tokenAt(int i) {
            // Array elements are also named "", so the name alone cannot tell them from an
            // out-of-range position.
            return i >= 0 && i < tokens.size() ? tokens.get(i) : "";
        }

        /** The position among its siblings of the element at a stack position. */
        public int indexAt(int i) {
            return i >= 0 && i < indexes.size() ? indexes.get(i) : -1;
        }

        /** The type (0 object ... 5 null) of the element on top; -1 when empty. */
        public int currentType() {
            return types.isEmpty() ? -1 : types.get(types.size() - 1);
        }
    }

    /** Collects the values read under a root path. */
    public static final class Tracker {
        private String rootPath = "/json";
        private boolean keepValues = false;
        private boolean active = false;
        private final Hashtable<String, String> values = new Hashtable<String, String>();

        /** Whether put stores values (off by default). */
        public void setKeepValues(boolean keep) {
            keepValues = keep;
        }

        public Hashtable<String, String> getValues() {
            return values;
        }

        /** Whether the reader is at or under the root path. */
        public boolean isActive() {
            return active;
        }

        public String getRootPath() {
            return rootPath;
        }

        void setRootPath(String path) {
            // A null or empty root falls back to "/json".
            rootPath = path == null || path.length() == 0 ? "/json" : path;
        }

        void update(String currentPath) {
            // The root is a case-insensitive prefix that must end on a path boundary: root
            // "/json/items" is active for "/json/items", "/json/items/a" and "/json/items[2]" but
            // not for "/json/itemsX".
            active = currentPath.length() >= rootPath.length() && currentPath.regionMatches(true, 0, rootPath, 0, rootPath.length())
                    && (currentPath.length() == rootPath.length() || currentPath.charAt(rootPath.length()) == '/' || currentPath.charAt(rootPath.length()) == '[');
        }

        /** Stores a value (a later value of the same key follows the earlier one after CRLF). */
        public void put(String key, String value) {
            // Values are dropped unless keepValues was set; a null key is ignored.
            if (!keepValues || key == null) {
                return;
            }
            String v = value == null ? "" : value;
            String old = values.get(key);
            // Repeated keys are joined: "a" then "b" gives "a\r\nb". A null value is stored as "".
            values.put(key, old == null ? v : old + "\r\n" + v);
        }

        void clear() {
            values.clear();
            // The root path and keepValues survive a clear.
            active = false;
        }
    }

    /** Turns the tokenizer's events into this reader's element events. */
    private final class Events implements JsonPathListener {
        @Override
        public void onValue(String value) {
            characters(value);
        }

        @Override
        public void onStart(String name) {
            startElement(name);
        }

        @Override
        public void onEnd(String name) {
            endElement(name);
        }

        @Override
        public void onAttribute(int level, String currentPath) {
        }

        @Override
        public void onComment(String text) {
        }

        @Override
        public void onProcessing(String text) {
        }

        @Override
        public void onStartDocument() {
            startDocument();
        }

        /**
         * The document end is not forwarded; endDocument runs from close instead.
         */
        @Override
        public void onEndDocument() {
        }
    }

    protected final RSBContext context;
    protected JsonPath reader;
    protected PathHasher pathFormat;
    /** The element path of the element the reader is in. */
    protected PathBuilder currentPath;
    protected final TokenStack tokenStack = new TokenStack();
    protected final Tracker tracker = new Tracker();
    protected RowHandler handler;

    /** Whether the innermost open container is an array / an object. */
    protected boolean inArray = false;
    protected boolean inObject = false;
    /** Set when an array opens; subclasses clear it when they are done with it. */
    protected boolean arrayOpen = false;
    /** Whether the elements directly under the tracker root are left out. */
    protected boolean skipRoot = false;
    /** The text of the scalar value read last (null after a JSON null). */
    protected String currentValue = null;

    /** Paths whose value is looked for wherever it occurs (result codes, error messages). */
    protected Vector<String> filterPaths = new Vector<String>();
    protected boolean filterFound = false;
    protected String filterValue = null;

    protected List<String> repeatElements = new ArrayList<String>();
    protected Hashtable<String, String> elementMap = new Hashtable<String, String>();
    protected Hashtable<String, String> repeatNameElementMap = new Hashtable<String, String>();
    protected Hashtable repeatElementNames = new Hashtable();
    protected Hashtable columnPaths = new Hashtable();
    protected boolean getAllRepeatElementTags = false;
    protected int collectionMode = CollectionMode.DELIMITED;
    protected char pathDelimiter = '.';
    protected String acceptContentType = "";
    protected String valueDelimiter = ",";
    protected boolean pushOuterValueRow = false;
    protected boolean pushRowsForNullRepeat = true;
    protected boolean escapeXPathCharacters = false;
    protected boolean pushAttributes = true;
    protected boolean indexArrays = true;
    protected String format = "JSON";

    /** Whether the reader stopped taking input (see stop). */
    protected boolean stopped = false;
    private boolean inputStarted = false;

    public JsonStreamParser(RSBContext context) throws RSBException {
        // A null context is refused before anything else is built.
        if (context == null) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "The context must be specified for the JSON parser to create items."));
        }
        this.context = context;
        // The XPathHashingAlgorithm input picks the path hashing, with 2 as the fallback passed to
        // parseInt.
        int algorithm = StringUtil.parseInt(context.getInput("XPathHashingAlgorithm"), 2);
        this.pathFormat = new PathHasher(algorithm, 1);
        this.currentPath = new PathBuilder(pathFormat);
    }

    // ------------------------------------------------------------------------------------------
    // Settings

    public void setHandler(RowHandler handler) {
        this.handler = handler;
    }

    /** The repeat elements (JSONPath or element paths); each element found at one is a row. */
    public void setRepeatElements(ArrayList paths) {
        // Empty paths and duplicates (after toUrlPath) are dropped, and the first path left
        // becomes the tracker root.
        repeatElements = new ArrayList<String>();
        if (paths != null) {
            for (Object p : paths) {
                String path = (String) p;
                if (StringUtil.isNullOrEmpty(path)) {
                    continue;
                }
                String url = toUrlPath(path);
                if (!repeatElements.contains(url)) {
                    repeatElements.add(url);
                }
            }
        }
        tracker.setRootPath(repeatElements.isEmpty() ? "/json" : repeatElements.get(0));
    }

    /** Paths (JSONPath, element path, or relative to a repeat element) to the names they fill. */
    public void setElementMap(Hashtable table) throws RSBException {
        elementMap = new Hashtable<String, String>();
        if (table != null) {
            for (Object k : table.keySet()) {
                Object v = table.get(k);
                if (k != null && v != null) {
                    elementMap.put((String) k, (String) v);
                }
            }
        }
    }

    /** Paths whose rows report the name (the member key) of their element under the given names. */
    public void setRepeatNameElementMap(Hashtable table) {
        repeatNameElementMap = new Hashtable<String, String>();
        if (table != null) {
            for (Object k : table.keySet()) {
                repeatNameElementMap.put((String) k, (String) table.get(k));
            }
        }
    }

    /** Repeat element paths (ending in "*") to the column that reports each row's member name. */
    public void setRepeatElementNames(Hashtable names) {
        // The given table is kept as is, so later changes to it are seen here.
        repeatElementNames = names == null ? new Hashtable() : names;
    }

    /** Whether rows carry every value of the element, not only the mapped ones. */
    public void setGetAllRepeatElementTags(boolean value) {
        getAllRepeatElementTags = value;
    }

    /** How several values for one name are reported (see {@link CollectionMode}). */
    public void setCollectionMode(int mode) {
        collectionMode = mode;
    }

    /** The character that joins the parts of column names ('.' by default). */
    public void setPathDelimiter(char delimiter) {
        pathDelimiter = delimiter;
    }

    /** The content types a response may have; others are refused ("" takes any). */
    public void setAcceptContentType(String value) {
        acceptContentType = value == null ? "" : value;
    }

    /** The text between values joined in the DELIMITED collection mode. */
    public void setValueDelimiter(String value) {
        valueDelimiter = value == null ? "," : value;
    }

    /** Whether values outside the rows are pushed as a row of their own when no row was found. */
    public void setPushOuterValueRow(boolean value) {
        pushOuterValueRow = value;
    }

    /** Whether an element whose nested repeat element is empty or missing is still a row. */
    public void setPushRowsForNullRepeat(boolean value) {
        pushRowsForNullRepeat = value;
    }

    /** Whether "/" and "\" in names are escaped with "\" (else replaced by placeholders). */
    public void setEscapeXPathCharacters(boolean value) {
        escapeXPathCharacters = value;
    }

    /** Whether rows are pushed to the context when no handler is set (on by default). */
    public void setPushAttributes(boolean value) {
        pushAttributes = value;
    }

    /** "JSON" (one document) or "LDJSON" (one document per line). */
    public void setFormat(String value) {
        // The value is upper-cased, so "ldjson" selects line mode; any other value is read as one
        // JSON document.
        format = StringUtil.isNullOrEmpty(value) ? "JSON" : value.toUpperCase();
    }

    /** Whether array positions are written into paths ("/json/a[2]"). */
    public void setOption(boolean value) {
        indexArrays = value;
        // Also passed to currentPath, so paths built from now on follow the new setting.
        currentPath.setOption(value);
    }

    /** The column names seen so far to their column paths ("a.b", "a\.b" for a name with "."). */
    public Hashtable getColumnPaths() {
        return columnPaths;
    }

    /** The values collected under the tracker root: mapped names, or paths, to values. */
    public Hashtable<String, String> getValues() {
        return tracker.getValues();
    }

    // ------------------------------------------------------------------------------------------
    // Input

    /** Makes the reader ready for a new document, keeping its settings. */
    public void reset() {
        // Dropping the reader makes the next parse build a new one, so a changed format takes
        // effect. The mappings and the tracker root are kept.
        reader = null;
        inputStarted = false;
        stopped = false;
        error = null;
        tokenStack.clear();
        currentPath.reset(null);
        tracker.clear();
        inArray = false;
        inObject = false;
        arrayOpen = false;
        currentValue = null;
        filterFound = false;
        filterValue = null;
    }

    private void ensureReader() throws RSBException {
        if (reader == null) {
            reader = new JsonPath(new Events());
            // Bracket events are needed: startElement and popToken push and pop the brackets to
            // keep inArray and inObject right.
            reader.addOption("FireEventsOnBrackets=True");
            reader.addOption("FireEndElementBeforeStackUpdate=True");
            // The format is read only when the reader is built; setFormat after the first chunk
            // has no effect until reset.
            reader.addOption("InputFormat=" + (format.equals("LDJSON") ? 2 : 0));
        }
    }

    /** Parses a complete document (for LDJSON, all its lines) and ends it. */
    public void parse(String data) throws RSBException {
        beforeParse();
        ensureReader();
        try {
            // With null data or after stop, nothing is parsed, but close still runs so endDocument
            // fires.
            if (data != null && !stopped) {
                reader.parse(data);
            }
        } catch (StopException s) {
            stopped = true;
        }
        close();
    }

    /** Takes the next chunk of a streamed document. */
    @Override
    public void write(char[] chars, int offset, int length) throws RSBException {
        // After stop, chunks are dropped before they reach beforeParse or the tokenizer.
        if (stopped) {
            return;
        }
        beforeParse();
        ensureReader();
        inputStarted = true;
        try {
            reader.write(chars, offset, length);
        } catch (StopException s) {
            stopped = true;
        }
        checkState();
    }

    /** Ends the document: an incomplete document is an error, then the document end runs. */
    @Override
    public void close() throws RSBException {
        ensureReader();
        try {
            // After stop the tokenizer is not closed, so a truncated document is not reported as
            // incomplete.
            if (!stopped) {
                reader.close();
            }
        } catch (StopException s) {
            stopped = true;
        }
        checkState();
        // endDocument runs even after stop, so subclasses can hand over what they have.
        endDocument();
        checkState();
    }

    /** Stops reading: the rest of the input is skipped without error. */
    public void stop() {
        stopped = true;
    }

    /** Thrown out of the tokenizer to stop a parse early. */
    static final class StopException extends RuntimeException {
        StopException() {
            // No suppression and no stack trace: the exception only unwinds the tokenizer and is
            // caught in parse, write and close.
            super(null, null, false, false);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Events

    /** Called when a document (or the first line of LDJSON input) starts. */
    protected void startDocument() {
    }

    /** Called once the input has ended; subclasses hand over what is left. */
    protected void endDocument() throws RSBException {
    }

    /** A scalar value was read: keeps its text, checks the filter paths and calls onValue. */
    public void characters(String content) {
        if (error != null) {
            return;
        }
        // A JSON null leaves currentValue null, which keeps it apart from the string "null".
        currentValue = tokenStack.currentType() == JsonPath.NULL ? null : content;
        try {
            // A failure is recorded in error rather than thrown into the tokenizer; later values
            // and starts are then skipped until reset.
            onValue(currentPath.toString());
        } catch (Exception e) {
            error = e;
        }
    }

    /** An element or opening bracket starts. */
    public void startElement(String name) {
        if (stopped) {
            // Throwing is the only way out of the tokenizer mid-document; the caller marks the
            // reader stopped.
            throw new StopException();
        }
        if (error != null) {
            return;
        }
        // Outside a running parse, type is -1 and index 0.
        int type = reader == null ? -1 : reader.getDepth();
        int index = reader == null ? 0 : reader.getIndex(reader.getNameStackSize() - 1);
        if (name.equals("{") || name.equals("[")) {
            // Brackets get index 0 and add nothing to currentPath, so the tracker does not change.
            tokenStack.push(name, 0, type);
            inObject = name.equals("{");
            inArray = !inObject;
            if (inArray) {
                // Only reset clears arrayOpen in this class; subclasses clear it.
                arrayOpen = true;
            }
            return;
        }
        tokenStack.push(name, index, type);
        // A named member adds its name. An unnamed element adds CHILD_MARKER when its type is
        // JsonPath.ARRAY, and otherwise only marks the level skipped.
        if (name.length() > 0) {
            currentPath.append(normalizeName(name));
        } else if (type == JsonPath.ARRAY) {
            currentPath.append(CHILD_MARKER);
        } else {
            currentPath.markSkipped();
        }
        tracker.update(currentPath.toString());
        // A new element starts with no value, so a container that ends without a scalar reports
        // null to the filter check.
        currentValue = null;
    }

    /** An element or closing bracket ends. */
    public void endElement(String name) {
        // After an error the stacks are still popped to stay matched to the input. Only the root
        // "json" end still goes through the filter check.
        if (error != null && !name.equals("json")) {
            popToken(name);
            return;
        }
        // Only scalar ends (types past JsonPath.ARRAY) are matched, and only the first match is
        // kept.
        if (!filterFound && !filterPaths.isEmpty() && tokenStack.currentType() > JsonPath.ARRAY
                && PathBuilder.matchesAny(filterPaths, currentPath.toString())) {
            filterValue = currentValue;
            filterFound = true;
        }
        popToken(name);
    }

    private void popToken(String name) {
        tokenStack.pop();
        // A closing bracket did not add to currentPath when it opened, so only the container flags
        // are recomputed.
        if (name.equals("}") || name.equals("]")) {
            refreshContainer();
            return;
        }
        currentPath.removeLast();
        tracker.update(currentPath.toString());
        refreshContainer();
    }

    private void refreshContainer() {
        inArray = false;
        inObject = false;
        // The nearest open bracket decides. For the stack json, {, a, [ the reader is in an array.
        for (int i = tokenStack.depth() - 1; i >= 0; i--) {
            String t = tokenStack.tokenAt(i);
            if (t.equals("{")) {
                inObject = true;
                return;
            }
            if (t.equals("[")) {
                inArray = true;
                return;
            }
        }
    }

    /**
     * Hook for a completed scalar at the given path: collects it into the tracker when the path
     * is mapped (or, without a map, under its path) while the tracker is active.
     */
    protected void onValue(String path) throws RSBException {
        if (!tracker.isActive()) {
            return;
        }
        // With the tracker active, a path as long as the root is the root itself. This skips plain
        // values directly in a root array.
        if (skipRoot && inArray && path.length() == tracker.getRootPath().length()) {
            return;
        }
        // Without a map, every value is kept under its own path. With a map, only mapped paths are
        // kept, under their names.
        if (elementMap.isEmpty()) {
            tracker.put(path, currentValue);
            return;
        }
        String name = mappedName(path);
        if (name != null) {
            tracker.put(name, currentValue);
        }
    }

    /** The mapped name of an element path, or null. */
    protected String mappedName(String path) {
        for (java.util.Map.Entry<String, String> e : elementMap.entrySet()) {
            String key = e.getKey();
            // Each key is tried both through toUrlPath and as written, so JSONPath and element
            // paths both match. When several keys match, Hashtable order decides which name wins.
            if (PathBuilder.pathEquals(toUrlPath(key), path) || PathBuilder.pathEquals(key, path)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** A name as a path part: a name holding "/" is written in brackets. */
    protected String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        // "a/b" becomes "[a/b]"; a name already in brackets, such as "[a/b]", is kept.
        if (name.indexOf('/') >= 0 && !(name.startsWith("[") && name.endsWith("]"))) {
            return "[" + name + "]";
        }
        return name;
    }

    /**
     * The path part for the element at a stack position: its name, its position in brackets for
     * an array element, or the fallback outside the stack or for a bracket.
     */
    protected String buildPath(int level, String fallback) {
        if (level < 0 || level >= tokenStack.depth()) {
            return fallback;
        }
        String t = tokenStack.tokenAt(level);
        if (t.equals("{") || t.equals("[") || t.equals("}") || t.equals("]")) {
            return fallback;
        }
        if (t.length() == 0) {
            // An array element shows its sibling position: index 2 gives "[2]".
            return "[" + tokenStack.indexAt(level) + "]";
        }
        return normalizeName(t);
    }

    /**
     * Whether the stack position holds a bracket that belongs to an array element (an array or
     * object directly inside an array), a level that adds nothing to a path.
     */
    protected boolean isNestedLevel(TokenStack tokens, int index) {
        // Level 0 never counts, since there is no level above it.
        if (index <= 0 || index >= tokens.depth()) {
            return false;
        }
        String t = tokens.tokenAt(index);
        // For the stack json, [, "", { position 3 is nested: the object is the array element
        // itself.
        return (t.equals("[") || t.equals("{")) && tokens.tokenAt(index - 1).length() == 0;
    }

    /** Whether the element path is one of the repeat elements. */
    protected boolean isRepeatPath(String path) {
        for (String r : repeatElements) {
            // The repeat paths are already in toUrlPath form, so the given path must be in that
            // form too.
            if (PathBuilder.pathEquals(r, path)) {
                return true;
            }
        }
        return false;
    }
}
