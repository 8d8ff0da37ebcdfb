package NorvaNo;

import java.util.ArrayDeque;
import java.util.Collection;

/**
 * Builds the path of the element a streaming parser is in ("/json/a/b"), one part at a time, so
 * that removeLast can take back exactly what the last append added. With the option off, array
 * positions ("[2]") are not written into the path.
 */
public class PathBuilder {
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Holds the buffer length from before each part. Popping one restores the text exactly: after
     * "/json", append("a") pushes 5, and removeLast cuts "/json/a" back to "/json".
     */
    private final ArrayDeque<Integer> marks = new ArrayDeque<Integer>();
    private final PathHasher hasher;
    private boolean indexArrays = true;

    public PathBuilder(PathHasher hasher) {
        // With no hasher given, paths compare ignoring case (algorithm 2, version 1).
        this.hasher = hasher == null ? new PathHasher(2, 1) : hasher;
    }

    /** The text being built; writing to it directly bypasses the part bookkeeping. */
    public StringBuilder getBuffer() {
        return buffer;
    }

    /** Same as {@link #getBuffer()}. */
    public StringBuilder getBuilder() {
        return buffer;
    }

    /** Adds a name as a new part ("/name"). */
    public void append(String name) {
        marks.push(buffer.length());
        // A null name still writes "/", so every part keeps exactly one mark.
        buffer.append('/').append(name == null ? "" : name);
    }

    /** Adds an array position as a new part ("[index]"), or an empty part with the option off. */
    public void appendIndex(int index) {
        // The mark is pushed even when the option writes nothing, so each append still pairs with
        // one removeLast.
        marks.push(buffer.length());
        if (indexArrays) {
            buffer.append('[').append(index).append(']');
        }
    }

    /** Adds an empty part for an object level, which has no text in a path. */
    public void appendObject() {
        marks.push(buffer.length());
    }

    /** Adds an empty part for a level that was skipped, so removeLast stays balanced. */
    public void markSkipped() {
        marks.push(buffer.length());
    }

    /** Removes the part added last; does nothing when the path is empty. */
    public void removeLast() {
        if (marks.isEmpty()) {
            // With no parts left, any text written straight into the buffer is cleared too.
            buffer.setLength(0);
            return;
        }
        buffer.setLength(marks.pop());
    }

    /** Starts again from the given path, which becomes a single part. */
    public void reset(String path) {
        buffer.setLength(0);
        marks.clear();
        if (path != null && path.length() > 0) {
            // The whole path is one part, so a single removeLast empties it.
            marks.push(0);
            buffer.append(path);
        }
    }

    public int length() {
        return buffer.length();
    }

    /** Whether array positions are written into the path (on by default). */
    public void setOption(boolean indexArrays) {
        this.indexArrays = indexArrays;
    }

    /** Whether the path equals another under this builder's comparison rule. */
    boolean sameAs(String other) {
        return hasher.same(buffer.toString(), other);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }

    /** Whether two paths are the same, ignoring a trailing "/"; null matches only null. */
    public static boolean pathEquals(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return trimSlash(a).equals(trimSlash(b));
    }

    /**
     * Whether the path matches the pattern part by part: "*" in the pattern stands for any text
     * within one part, so "/json/rows/*" matches "/json/rows/x" but not "/json/rows/x/y".
     */
    public static boolean pathMatches(String path, String pattern, boolean ignoreCase) {
        if (path == null || pattern == null) {
            return path == pattern;
        }
        // The -1 limit keeps empty parts, so "/a//b" splits into more parts than "/a/b" and the
        // two never match. A leading "/" gives an empty first part on both sides.
        String[] p = trimSlash(path).split("/", -1);
        String[] q = trimSlash(pattern).split("/", -1);
        if (p.length != q.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!StringUtil.matches(q[i], p[i], ignoreCase)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the path matches any of the patterns (see {@link #pathMatches}); case is ignored. */
    public static boolean matchesAny(Collection<String> patterns, String path) {
        if (patterns == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (pathMatches(path, pattern, true)) {
                return true;
            }
        }
        return false;
    }

    private static String trimSlash(String s) {
        // Only one trailing "/" is dropped, and a lone "/" is kept as is.
        return s.length() > 1 && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
