package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import rssbus.RSBException;

/**
 * What the streaming JSON readers share: the path forms, the settings that shape column names,
 * and the error held back from parser callbacks (which may not throw) until checkState.
 * <p>
 * Paths come in two forms. JSONPath "$.store.book" (a name holding "." is written "[a.b]", and
 * "$.json.store.book" means the same) and the element path "/json/store/book" the readers use
 * inside; the root value of a document is the element "json". toUrlPath turns either form into
 * the element path. In element paths array elements add no part; an array directly inside an
 * array adds the part {@link #CHILD_MARKER}.
 */
public class RestSupport {
    /** The path part of an array that is an element of an array (arrays of arrays). */
    public static final String CHILD_MARKER = "_child_";
    /** A last path part that makes each member of an object a row of its own. */
    public static final String REPEAT_SUFFIX = "*";

    protected String charset = "utf-8";
    /** Whether names are compared in lower case (column maps are then kept lower case). */
    protected boolean markupRequired = false;
    /** The first error raised inside a parser callback; checkState throws it. */
    protected Exception error = null;
    /** The wildcard that may stand for one part of an item path. */
    protected String pathSeparator = "*";

    /** "none" or "relative": names relative to the row; "full": names from the document root. */
    protected String qualifyColumns = "none";
    /** How many leading parts are dropped from column names. */
    protected int dropPrefixCount = 0;
    /** The most rows a parse hands over (0: no limit). */
    protected int flattenRowLimit = 0;
    /** Whether the members of objects written as JSON text are sorted by name. */
    protected boolean sortJsonObjects = false;

    public void setQualifyColumns(String value) {
        // Kept in lower case, so "FULL" and "full" act the same. Empty or null gives "none".
        qualifyColumns = StringUtil.isNullOrEmpty(value) ? "none" : value.toLowerCase();
    }

    public void setDropPrefixCount(int value) {
        // A negative count is taken as 0.
        dropPrefixCount = Math.max(0, value);
    }

    public void setFlattenRowLimit(int value) {
        // A negative limit becomes 0, which means no limit.
        flattenRowLimit = Math.max(0, value);
    }

    public void setSortJsonObjects(boolean value) {
        sortJsonObjects = value;
    }

    /** Throws the error a callback held back, if any. */
    protected void checkState() throws RSBException {
        if (error != null) {
            Exception e = error;
            if (e instanceof RSBException) {
                throw (RSBException) e;
            }
            // Any other exception is turned into an RSBException.
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    /** Called before each parse call; a reader with a pending error does not go on. */
    protected void beforeParse() throws RSBException {
        checkState();
    }

    /**
     * A copy of a path-to-name table with the paths in element-path form (lower case when
     * ignoreCase), and the names in lower case when markup is required.
     */
    protected Hashtable copyTable(Hashtable table, boolean markupRequired, boolean ignoreCase) {
        Hashtable copy = new Hashtable();
        if (table == null) {
            return copy;
        }
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Keys and values must be Strings, or the cast throws.
            String value = (String) table.get(key);
            // Keys that give the same element path, such as "$.a" and "/json/a", keep one entry:
            // the one enumerated last.
            copy.put(toUrlPathEscaped(key, ignoreCase), markupRequired && value != null ? value.toLowerCase() : value);
        }
        return copy;
    }

    /** The element path of a path, in lower case when ignoreCase. */
    protected String toUrlPathEscaped(String path, boolean ignoreCase) {
        String p = toUrlPath(path);
        return ignoreCase ? p.toLowerCase() : p;
    }

    /** Whether the name two places below the given stack position is an opening "[". */
    protected boolean isBracketTwoBefore(JsonPath parser, int level) {
        // The level check keeps the index from going negative.
        return level >= 2 && "[".equals(parser.getNameAt(level - 2));
    }

    /** Whether the name just below the given stack position is an opening "[". */
    protected boolean isBracketBefore(JsonPath parser, int level) {
        return level >= 1 && "[".equals(parser.getNameAt(level - 1));
    }

    /**
     * The name at a stack position; for an array element (empty name) its position, and the
     * fallback when the position is outside the stack.
     */
    public static String resolveValue(JsonPath parser, int level, String fallback) {
        if (level < 0 || level >= parser.getNameStackSize()) {
            return fallback;
        }
        String name = parser.getNameAt(level);
        // An empty name marks an array element, so its index stands for it.
        if (name.length() == 0) {
            return String.valueOf(parser.getIndex(level));
        }
        return name;
    }

    /**
     * The element path of a JSONPath or element path: "$.a.b", "$.json.a.b", "/json/a/b" and
     * "a.b" all give "/json/a/b"; "$", "$." and "/" give "/json". "[*]" parts are dropped (an
     * array path already stands for its elements), "[n]" is kept on its part, and a name holding
     * "/" is written "[a/b]". Empty or null input gives "".
     */
    public static String toUrlPath(String path) {
        if (path == null) {
            return "";
        }
        String p = path.trim();
        if (p.length() == 0) {
            return "";
        }
        List<String> parts;
        boolean firstBracketed = false;
        if (p.startsWith("$")) {
            parts = new ArrayList<String>();
            firstBracketed = parseJsonPath(p.substring(1), parts);
        } else if (p.indexOf('/') >= 0 || p.indexOf('.') < 0) {
            List<String> raw = JsonPath.splitXPath(p);
            parts = new ArrayList<String>();
            for (int i = 0; i < raw.size(); i++) {
                String part = raw.get(i);
                if (part.length() > 1 && part.startsWith("[") && part.endsWith("]")) {
                    String inner = part.substring(1, part.length() - 1);
                    if (inner.equals("*")) {
                        continue;
                    }
                    // A bracketed first part is a name, so "[json]" is not taken as the root.
                    if (i == 0) {
                        firstBracketed = true;
                    }
                    part = inner;
                } else if (part.endsWith("[*]")) {
                    // "items[*]" becomes "items", since an array path stands for its elements.
                    part = part.substring(0, part.length() - 3);
                }
                parts.add(part);
            }
        } else {
            parts = new ArrayList<String>();
            firstBracketed = parseJsonPath("." + p, parts);
        }
        // "json" is put first unless the first part is an unbracketed "json". "$.a.b" gives
        // "/json/a/b", "$.json.a" gives "/json/a", and "$['json'].a" gives "/json/json/a".
        if (parts.isEmpty() || !parts.get(0).equals("json") || firstBracketed) {
            parts.add(0, "json");
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append('/');
            // A name holding "/" is bracketed so the split stays with the name.
            if (part.indexOf('/') >= 0) {
                sb.append('[').append(part).append(']');
            } else {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the parts of a JSONPath after the "$"; returns whether the first part was written in
     * brackets (so a bracketed "json" is a name, not the root).
     */
    private static boolean parseJsonPath(String p, List<String> parts) {
        boolean firstBracketed = false;
        int i = 0;
        int n = p.length();
        while (i < n) {
            char c = p.charAt(i);
            if (c == '.') {
                i++;
                continue;
            }
            if (c == '[') {
                // findClose counts nested brackets. When nothing closes, it gives the length, so
                // the rest of the path is the name.
                int end = findClose(p, i);
                String inner = p.substring(i + 1, end).trim();
                i = Math.min(n, end + 1);
                // Quoted names lose their first and last characters: "['a.b']" gives the name a.b.
                if (inner.length() >= 2 && (inner.charAt(0) == '\'' || inner.charAt(0) == '"')) {
                    inner = inner.substring(1, inner.length() - 1);
                } else if (inner.equals("*")) {
                    continue;
                } else if (StringUtil.isInteger(inner) && !parts.isEmpty()) {
                    int last = parts.size() - 1;
                    parts.set(last, parts.get(last) + "[" + inner + "]");
                    continue;
                }
                if (parts.isEmpty()) {
                    firstBracketed = true;
                }
                parts.add(inner);
                continue;
            }
            StringBuilder name = new StringBuilder();
            while (i < n) {
                c = p.charAt(i);
                // A backslash keeps the next character in the name: "a\.b" is the one name a.b. A
                // backslash at the very end is kept as it is.
                if (c == '\\' && i + 1 < n) {
                    name.append(p.charAt(i + 1));
                    i += 2;
                    continue;
                }
                if (c == '.' || c == '[') {
                    break;
                }
                name.append(c);
                i++;
            }
            parts.add(name.toString());
        }
        return firstBracketed;
    }

    private static int findClose(String p, int open) {
        int depth = 0;
        for (int i = open; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return p.length();
    }

    /** The parts of an element path with their brackets removed ("/a/[b/c]" gives a, b/c). */
    static List<String> pathParts(String path) {
        List<String> parts = new ArrayList<String>();
        if (path == null) {
            return parts;
        }
        for (String part : JsonPath.splitXPath(path)) {
            if (part.length() > 1 && part.startsWith("[") && part.endsWith("]")) {
                part = part.substring(1, part.length() - 1);
            }
            parts.add(part);
        }
        return parts;
    }
}
