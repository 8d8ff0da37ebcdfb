package NorvaNo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Puts paths into one form: "\" becomes "/", repeated "/" become one (the "//" after a scheme
 * stays), and "." and ".." parts are resolved. Paths already in that form, such as "/json/a/b",
 * come back unchanged.
 */
public final class PathNormalizer {
    private PathNormalizer() {
    }

    public static String normalize(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        String p = path.replace('\\', '/');
        String prefix = "";
        int scheme = p.indexOf("://");
        if (scheme > 0 && p.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            prefix = p.substring(0, scheme + 3);
            p = p.substring(scheme + 3);
        }
        boolean leading = p.startsWith("/");
        // A lone "/" does not count as trailing, so it is not doubled.
        boolean trailing = p.length() > 1 && p.endsWith("/");
        ArrayList<String> parts = new ArrayList<String>();
        for (String part : p.split("/")) {
            if (part.length() == 0 || part.equals(".")) {
                continue;
            }
            // ".." removes the part before it. With nothing before it, or only ".." parts, it is
            // kept: "/../a" stays "/../a".
            if (part.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")) {
                parts.remove(parts.size() - 1);
                continue;
            }
            parts.add(part);
        }
        StringBuilder sb = new StringBuilder(prefix);
        if (leading) {
            sb.append('/');
        }
        sb.append(String.join("/", parts));
        // A trailing "/" is kept only when parts remain: "a/../" gives "".
        if (trailing && !parts.isEmpty()) {
            sb.append('/');
        }
        return sb.toString();
    }

    /** The properties of a URI of the type, read by the generic rules (scheme, host, path). */
    public static HashMap<String, String> parseUri(DriverType type, String uri) {
        return DriverType.parseGeneric(type, uri);
    }

    /** A new, empty listing (of the request, folder or source given). */
    public static EntryCollector create(Object owner) {
        // The owner is not used.
        return new EntryCollector();
    }

    /** A new, empty listing. */
    public static EntryCollector create() {
        return new EntryCollector();
    }

    /**
     * How many folders below the parent path the entry lies: 0 for an entry directly in it
     * ("data" and "data/a.zip"), 1 for "data/sub/a.zip".
     */
    public static int depth(String parentPath, FileEntry entry) {
        String sep = entry.getSeparator();
        String parent = parentPath == null ? "" : parentPath;
        String path = entry.getPath() == null ? "" : entry.getPath();
        // An entry path that does not start with the parent is measured whole.
        String relative = path.startsWith(parent) ? path.substring(parent.length()) : path;
        String[] parts = StringUtil.split(relative, true, sep);
        // Never below 0, even for an empty path.
        return Math.max(0, parts.length - 1);
    }
}
