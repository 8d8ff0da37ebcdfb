package NorvaNo;

/**
 * Visits the children of a parent node for one column, collecting them into groups: a subclass
 * tells which group a child goes to ({@link #getGroup}), what visiting a child does
 * ({@link #visitChild}) and how a finished group ends ({@link #complete}). See {@link NodeFilter}.
 */
public abstract class AbstractNodeVisitor {
    private final ParentNode parent;
    private final Column column;
    private final Collation collation;

    /**
     * Parent, column and collation are fixed for the life of the visitor. Subclasses read the
     * column and collation through the getters below.
     */
    protected AbstractNodeVisitor(ParentNode parent, Column column, Collation collation) {
        this.parent = parent;
        this.column = column;
        this.collation = collation;
    }

    /** The group at the index of the parent's values (a new one past the end). */
    protected abstract GroupNode getGroup(Value parent, int index, boolean expectList);

    /** Visits a child of the group; gives what the group stands for afterwards. */
    protected abstract Expression visitChild(GroupNode group, Expression child) throws Exception;

    /** Ends the top group; gives what it stands for. */
    protected abstract Expression complete(GroupNode topParent) throws Exception;

    /** The column the children belong to. */
    public Column getColumn() {
        return column;
    }

    /** How text values of the column are ordered. */
    public Collation getCollation() {
        return collation;
    }
}
