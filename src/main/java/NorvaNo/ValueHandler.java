package NorvaNo;

import java.util.List;

/**
 * A node of a column tree that handles a column's values: it has a name, a label and a parent,
 * child nodes, the column it describes (with the JDBC column flags, taken from the parent by
 * default), and a handle: the expression that gives its value.
 */
public interface ValueHandler {
    String getName();

    String getLabel();

    String getDisplayName();

    ValueHandler getParent();

    /** The child nodes, or null when there are none. */
    List getChildren();

    /** The expression set as the node's handle, or null. */
    Expression getHandle();

    /** The node's handle, or one made for the value. */
    Expression resolveHandle(Value value) throws Exception;

    /** The column the node describes, at the position. */
    ColumnDefinition buildColumn(int pos, int tableIndex);

    /** Whether the object itself (not an equal one) is one of the node's items. */
    boolean containsItem(Object item);

    boolean containsAny(List<Object> items);

    /** Whether the node matches the other: same name, matching children. */
    boolean matches(ValueHandler other, ExecutionContext context) throws Exception;

    void setListener(NodeListener listener);

    void refresh() throws Exception;

    void onOpen(int operation);

    void onClose(int operation);

    boolean isAutoIncrement();

    boolean isSigned();

    boolean isReadOnly();

    boolean isSearchable();

    boolean isCaseSensitive();

    boolean isCurrency();

    boolean isDefinitelyWritable();

    boolean isSearchableWithLike();
}
