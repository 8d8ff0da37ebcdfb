package NorvaNo;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExpressionNode extends IntValue implements ValueHandler {
    private ValueHandler parent;
    private String name;
    private ArrayList<Object> objs = new ArrayList<Object>();
    private Expression handle = null;
    private Column column;

    /**
     * Both lists must be null together, or match element by element in order. Children must
     * implement MatchableNode.
     */
    public static boolean childrenEqual(ValueHandler value1, ValueHandler value2, ExecutionContext context) throws Exception {
        List cc1 = value1.getChildren();
        List cc2 = value2.getChildren();
        // XOR is true when exactly one list is null.
        if ((cc1 == null) ^ (cc2 == null)) {
            return false;
        }
        if (cc1 == null && cc2 == null) {
            return true;
        }
        if (cc1.size() != cc2.size()) {
            return false;
        }
        for (int i = 0; i < cc1.size(); i++) {
            if (!((MatchableNode)cc1.get(i)).matchesNode((MatchableNode)cc2.get(i), context)) {
                return false;
            }
        }
        return true;
    }

    protected AbstractExpressionNode(String name, ValueHandler parent) {
        super(null);
        this.parent = parent;
        this.name = name;
    }

    /**
     * Builds a placeholder column typed -99 that uses the label as its description, with an empty
     * string standing in for a null label.
     */
    protected ColumnDefinition createPlaceholder(int pos) {
        String description = getLabel();
        if (description == null) {
            description = "";
        }
        return new ColumnDefinition(pos,
                "",
                "",
                description,
                description,
                getName(),
                getDisplayName(),
                -99,
                0,
                0,
                0,
                0,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                null,
                null,
                null);
    }

    public boolean isVirtual() {
        return false;
    }

    public boolean isNullable() {
        return false;
    }

	public void setHandle(Expression expression) {
        handle = expression;
    }

    @Override
	public Expression getHandle() {
        return handle;
    }

    /**
     * The column is built once and cached. Later calls reuse it at the new position, and
     * tableIndex is ignored after the first call.
     */
    @Override
	public ColumnDefinition buildColumn(int pos, int tableIndex) {
        if (column == null) {
            column = newColumn(pos, tableIndex);
        }
        return ColumnDefinition.copyAt(pos, column.getTableName(),
                column.getTableAlias(), column.getColumnName(), column.getColumnAlias(), column);
    }

    @Override
	public String getName() {
        return name;
    }

    @Override
	public ValueHandler getParent() {
        return parent;
    }

	public void addItem(Object expression) {
        objs.add(expression);
    }

	public void removeItem(Object expression) {
        objs.remove(expression);
    }

    @Override
	public boolean containsItem(Object expression) {
        if (expression == null) {
            return false;
        }
        for (Object item : objs) {
            if (expression == item) {
                return true;
            }
        }
        return false;
    }

    @Override
	public boolean containsAny(List<Object> list) {
        if (list == null) {
            return false;
        }
        for (Object o : list) {
            if (containsItem(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names are compared with textEquals first, and children are compared only when the names
     * match.
     */
    @Override
	public boolean matches(ValueHandler o, ExecutionContext context) throws Exception {

        if (!StringUtil.textEquals(getName(), o.getName())) {
            return false;
        }
        return childrenEqual(this, o, context);
    }

    /**
     * A handle set through setHandle takes priority. Otherwise a new handle is created on every
     * call, because the result is not stored.
     */
    @Override
	public Expression resolveHandle(Value value) throws Exception {
        if (handle != null) {
            return handle;
        }
        return createHandle(value);
    }

    protected abstract ColumnDefinition newColumn(int pos, int tableIndex);

    protected abstract Expression createHandle(Value value) throws Exception;
    @Override
	public abstract String getLabel();

    @Override
	public void setListener(NodeListener listener) {
    }

    @Override
	public void refresh() throws Exception {
    }

    @Override
	public void onOpen(int operation) {
    }

    @Override
	public void onClose(int operation) {
    }

    @Override
	public String getDisplayName() {
        return getName();
    }

    /**
     * These flags come from the parent, and a node without a parent reports false.
     */
    @Override
	public boolean isAutoIncrement() {
        return getParent() != null && getParent().isAutoIncrement();
    }

    @Override
	public boolean isSigned() {
        return getParent() != null && getParent().isSigned();
    }

    @Override
	public boolean isReadOnly() {
        return getParent() != null && getParent().isReadOnly();
    }

    @Override
	public boolean isSearchable() {
        return getParent() != null && getParent().isSearchable();
    }

    @Override
	public boolean isCaseSensitive() {
        return getParent() != null && getParent().isCaseSensitive();
    }

    @Override
	public boolean isCurrency() {
        return getParent() != null && getParent().isCurrency();
    }

    @Override
	public boolean isDefinitelyWritable() {
        return getParent() != null && getParent().isDefinitelyWritable();
    }

    @Override
	public boolean isSearchableWithLike() {
        return getParent() != null && getParent().isSearchableWithLike();
    }

}
