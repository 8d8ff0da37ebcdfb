/*
 * Value holder for a parsed query: a source table, left and right column references, an array of
 * query nodes and a name. Each is set once by the constructor and returned unchanged by its
 * getter.
 */
package NorvaNo;

public class ParsedQuery {

    private final TableRef source;
    private final ColumnRef left;
    private final ColumnRef right;
    private final AbstractQueryNode[] parts;
    private final String name;

    public ParsedQuery(TableRef source, ColumnRef left, ColumnRef right,
                       AbstractQueryNode[] parts, String name) {
        this.source = source;
        this.left = left;
        this.right = right;
        this.parts = parts;
        this.name = name;
    }

    public String getName() { return name; }
    public TableRef getSource() { return source; }
    public ColumnRef getLeft() { return left; }
    public ColumnRef getRight() { return right; }
    public AbstractQueryNode[] getParts() { return parts; }
}
