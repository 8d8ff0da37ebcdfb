package NorvaNo;

import java.util.List;

/**
 * A node of a query plan: it computes its value from the values of a row ({@link #encrypt}) and
 * maps a value back ({@link #decrypt}); it has child nodes, flags, a type name, and writes
 * itself out. Before it runs it is prepared, given the cursor over the rows and a fetch size.
 */
public interface QueryNode {
    /** Sets the child of the parent node. */
    void setChild(QueryNode parent, QueryNode child) throws Exception;

    /** The child nodes, or null when there are none. */
    List<QueryNode> getChildren();

    boolean isConstant();

    String getTypeName();

    void write(NodeWriter writer) throws Exception;

    /** The node's value for the row values. */
    Expression encrypt(Value values) throws Exception;

    /** The row value for the node's value: the reverse of {@link #encrypt}. */
    Expression decrypt(Value values) throws Exception;

    /**
     * The node's flags, built from the default and encryption flag values; QueryNodeBase uses only
     * the default ones unless a subclass overrides.
     */
    FlagSet getFlags(int defaultFlags, int encryptionFlags);

    /** Readies the node to run within the context, below the parent (null for the top node). */
    void prepare(QueryNode context, QueryNode parent) throws Exception;

    /**
     * In QueryNodeBase the same cursor also reaches every child.
     */
    void setCursor(RowCursor cursor) throws Exception;

    void setFetchSize(int size);
}
