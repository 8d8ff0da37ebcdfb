package NorvaNo;

import java.util.List;

/**
 * The base of query plan nodes: made with a tag name and options; a node's value for a row is
 * {@link #evaluate}, which by default is what {@link #doEncrypt} computes. Preparing a node and
 * giving it the cursor pass on to its children; the node's source is its first child.
 */
public abstract class QueryNodeBase implements QueryNode {
    private final String tagName;
    private final QueryOptions options;
    private FunctionCall columnGroup;
    private RowCursor cursor;
    private int fetchSize;

    protected QueryNodeBase(String tagName, QueryOptions options) {
        this.tagName = tagName;
        this.options = options;
    }

    /** The column group the node computes. */
    protected void setColumnGroup(FunctionCall group) {
        this.columnGroup = group;
    }

    /** The node that gives this one its rows: the first child, or null. */
    protected QueryNode getSource() {
        List<QueryNode> children = getChildren();
        // A null list and an empty list both mean the node has no source.
        return children == null || children.isEmpty() ? null : children.get(0);
    }

    @Override
    public Expression encrypt(Value values) throws Exception {
        // Goes through evaluate, so a subclass that overrides evaluate changes what encrypt gives
        // as well.
        return evaluate(values);
    }

    /** The node's value for the row values: by default {@link #doEncrypt}. */
    protected Expression evaluate(Value values) throws Exception {
        return doEncrypt(values);
    }

    /** Computes the node's value for the row values. */
    protected abstract Expression doEncrypt(Value values) throws Exception;

    @Override
    public FlagSet getFlags(int defaultFlags, int encryptionFlags) {
        return createFlags(defaultFlags, encryptionFlags);
    }

    /** The node's flags: by default the default flags. */
    protected FlagSet createFlags(int defaultFlags, int encryptionFlags) {
        // encryptionFlags is ignored here; a subclass that needs it overrides this method.
        return createDefaultFlags(defaultFlags);
    }

    protected FlagSet createDefaultFlags(int defaultFlags) {
        return new FlagSet(defaultFlags);
    }

    @Override
    public void prepare(QueryNode context, QueryNode parent) throws Exception {
        // Only the children are prepared. Each gets the same context and this node as its parent,
        // so the whole subtree is prepared from a single call on the top node.
        List<QueryNode> children = getChildren();
        if (children != null) {
            for (QueryNode child : children) {
                child.prepare(context, this);
            }
        }
    }

    @Override
    public void setCursor(RowCursor cursor) throws Exception {
        // Every node of the subtree holds the same cursor object.
        this.cursor = cursor;
        List<QueryNode> children = getChildren();
        if (children != null) {
            for (QueryNode child : children) {
                child.setCursor(cursor);
            }
        }
    }

    @Override
    public void setFetchSize(int size) {
        // Unlike the cursor, the size is kept by this node only and is not passed to the children.
        this.fetchSize = size;
    }
}
