package NorvaNo;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * The row parser that table discovery samples: rows come as vector items whose column positions
 * stay the same from row to row (a column seen once keeps its place; rows without it leave it
 * empty), and the parser reports what it learnt about the columns: their paths, which are keys or
 * references (relational model), which hold JSON arrays or objects.
 */
public class JsonTableFlattener extends JsonDataParser {
    private String prefixColumns = "NONE";
    private String columnPrefixDelimiter = ":";
    private String rootTableName = "json";
    private final Hashtable<String, String> columnPrefixes = new Hashtable<String, String>();
    private final Hashtable<String, String> keyColumnOverrides = new Hashtable<String, String>();

    public JsonTableFlattener(RSBContext context) throws RSBException {
        super(context);
        // Vector columns keep each column at the same position in every row.
        setUseVectorColumns(true);
        setGetAllRepeatElementTags(true);
    }

    /** Whether rows are pushed to the context when no handler takes them (see setPushAttributes). */
    public void setPushValues(boolean value) {
        setPushAttributes(value);
    }

    /**
     * How column names are prefixed; NONE (the default, and the only style this parser has)
     * keeps them as they are, so {@link #getColumnPrefixes()} stays empty.
     */
    public void setPrefixColumns(String value) {
        // A null or empty value means NONE. Any other value is upper-cased, so case does not
        // matter.
        prefixColumns = StringUtil.isNullOrEmpty(value) ? "NONE" : value.toUpperCase();
    }

    public void setColumnPrefixDelimiter(String value) {
        columnPrefixDelimiter = StringUtil.isNullOrEmpty(value) ? ":" : value;
    }

    /**
     * Options for naming tables. Tables are named by JsonTableOperation3 from their paths, so
     * this parser, which reads one table, takes no option from it.
     */
    public void setTableIdentificationOptions(String value) {
    }

    /** The name of the table made from the document root ("json"), used for its value column. */
    public void setRootTableName(String value) {
        rootTableName = StringUtil.isNullOrEmpty(value) ? "json" : value;
    }

    /** Whether the types of columns holding JSON are recorded (see {@link #getNodeType}). */
    public void setSupportNativeDataType(boolean value) {
        // Only while this is set are array and object columns recorded for getNodeType.
        recordNodeTypes = value;
    }

    /** Column name prefixes to the prefixes that replace them in the schema. */
    public Hashtable getColumnPrefixes() {
        return columnPrefixes;
    }

    /** Key columns to the names they are reported under. */
    public Hashtable getKeyColumnOverrides() {
        return keyColumnOverrides;
    }

    /** The generated key columns found (relational model). */
    public HashSet<String> getKeyColumns() {
        return keyColumns;
    }

    /** The columns that hold the key of the parent table (relational model). */
    public HashSet<String> getReferenceColumns() {
        return referenceColumns;
    }

    /** "array" or "object" for a column (given by its XPath) that holds JSON text, else null. */
    public String getNodeType(String xpath) {
        if (xpath == null) {
            return null;
        }
        // The keys are column paths. Each is compared in its XPath form, and the first match wins.
        for (Map.Entry<String, String> e : nodeTypes.entrySet()) {
            if (xpath.equals(toXPath(e.getKey()))) {
                return e.getValue();
            }
        }
        return null;
    }

    @Override
    protected String rootColumnName() {
        return rootTableName;
    }

    /** Whether "/" and "\" in names are written as the placeholders "~fs~" and "~bs~". */
    public boolean usesSlashPlaceholders() {
        // The placeholders are used only when XPath characters are not escaped.
        return !escapeXPathCharacters;
    }

    /** The XPath of a column path, as table discovery writes it (parts in brackets when needed). */
    private String toXPath(String columnPath) {
        StringBuilder sb = new StringBuilder();
        StringBuilder part = new StringBuilder();
        // A single part with no placeholder needs no splitting: "id" becomes "/id".
        boolean plain = columnPath.indexOf('.') < 0 && !columnPath.contains("~fs~") && !columnPath.contains("~bs~");
        if (plain && !escapeXPathCharacters) {
            return "/" + columnPath;
        }
        // The loop runs one past the end with a pretend '.', so the last part is written: "a.b"
        // becomes "/a/b".
        for (int i = 0; i <= columnPath.length(); i++) {
            char c = i < columnPath.length() ? columnPath.charAt(i) : '.';
            // A backslash keeps the next character in the part, even a dot, and such a part is
            // bracketed: "a\.b.c" becomes "/[a.b]/c". A backslash at the very end is kept as it
            // is.
            if (c == '\\' && i + 1 < columnPath.length()) {
                part.append(columnPath.charAt(++i));
                continue;
            }
            if (c == '.') {
                String p = part.toString();
                boolean brackets = p.indexOf('.') >= 0;
                // Placeholders turn back into slashes, and the part is bracketed: "x~fs~y" becomes
                // "/[x/y]".
                if (!escapeXPathCharacters && (p.contains("~fs~") || p.contains("~bs~"))) {
                    p = StringUtil.replace(StringUtil.replace(p, "~bs~", "\\"), "~fs~", "/");
                    brackets = true;
                }
                sb.append('/');
                sb.append(brackets ? "[" + p + "]" : p);
                part.setLength(0);
                continue;
            }
            part.append(c);
        }
        return sb.toString();
    }
}
