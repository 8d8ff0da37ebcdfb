package NorvaNo;

/**
 * A named column of a statement: a column reference ([table.]name) in an expression, an item of a
 * select list (a column or an expression, with an optional alias), a column = value assignment
 * of INSERT, UPDATE and MERGE, or a named argument of a procedure call. With an expression the
 * node's value is the expression's value; without one it is the column's value in the row the
 * node is bound to (see {@link RowBinding}).
 */
public class ColumnRef extends AbstractQueryNode {
    private String name;
    private String table;
    private String alias;
    private AbstractQueryNode expression;

    private RowBinding binding;
    /**
     * -1 means unbound; isBound needs both a binding and an index of zero or more.
     */
    private int index = -1;
    /** Set when the node was made complete as it is (see {@link #ColumnRef(String, String, boolean)}). */
    private boolean jsComplete;

    /** A reference to the named column. */
    public ColumnRef(String name) {
        this(null, name, null, null);
    }

    /** A select list item: the named column under an alias. */
    public ColumnRef(String name, String alias) {
        this(null, name, alias, null);
    }

    /** A named value: an assignment or a named argument. */
    public ColumnRef(String name, AbstractQueryNode expression) {
        this(null, name, null, expression);
    }

    /** A named value with an alias, as a select list item. */
    public ColumnRef(String name, String alias, AbstractQueryNode expression) {
        this(null, name, alias, expression);
    }

    /**
     * A select list item: the named column under an alias, marked complete as it is (jsComplete)
     * or not; the mark is kept by copies.
     */
    public ColumnRef(String name, String alias, boolean jsComplete) {
        this(null, name, alias, null);
        // Set after the delegating call, because the four-argument constructor leaves the mark
        // false.
        this.jsComplete = jsComplete;
    }

    /**
     * @param table the qualifier written before the name (table name or alias, maybe with its
     *     schema), or null
     */
    public ColumnRef(String table, String name, String alias, AbstractQueryNode expression) {
        this.table = table;
        this.name = name;
        this.alias = alias;
        this.expression = expression;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Names another column (the name as a table's metadata writes it, for one). */
    public void setName(String name) {
        this.name = name;
    }

    /** Whether the node was made marked complete (see {@link #ColumnRef(String, String, boolean)}). */
    public boolean isJsComplete() {
        return jsComplete;
    }

    /** The table qualifier as written (t in t.a), or null. */
    public String getTable() {
        return table;
    }

    /** Sets the qualifier written before the name (see the constructors), or null for none. */
    public void setTable(String table) {
        this.table = table;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean hasAlias() {
        return alias != null && !alias.isEmpty();
    }

    /** The value expression, or null for a plain column reference. */
    public AbstractQueryNode getExpression() {
        return expression;
    }

    public void setExpression(AbstractQueryNode expression) {
        this.expression = expression;
    }

    /** True when the value is a parameter (? or @name). */
    public boolean isParameter() {
        // Only a ColumnReference expression can be a parameter; any other expression, or none,
        // gives false.
        return expression instanceof ColumnReference && ParserUtils.isParameter((ColumnReference) expression);
    }

    /** The name a result column gets: the alias, else the column name, else the expression text. */
    public String getDisplayName() {
        if (hasAlias()) {
            return alias;
        }
        // An empty name is passed over like a null one, so an unnamed expression item shows its
        // SQL text.
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // With no alias, name or expression the display name is "", never null.
        return expression == null ? "" : expression.toString();
    }

    /** Binds the column to a place in the rows of an evaluation; null unbinds it. */
    public void bind(RowBinding binding, int index) {
        this.binding = binding;
        this.index = index;
    }

    /** True when bound to a row. */
    public boolean isBound() {
        return binding != null && index >= 0;
    }

    @Override
    public boolean isValid() {
        if (expression != null) {
            // With an expression, validity and value come from it and any binding is ignored.
            return Filter.matches(expression, true);
        }
        return isBound();
    }

    @Override
    public TypedValue getDataType() {
        if (expression != null) {
            return Filter.evaluate(expression, true);
        }
        if (isBound()) {
            // An unbound plain reference gives a null value rather than failing.
            return binding.get(index);
        }
        return TypedValue.nullValue();
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        visitor.visitColumn(this);
        // The visitor sees this node before its expression.
        if (expression != null) {
            expression.process(visitor);
        }
    }

    @Override
    public Object clone() {
        // The name passed here is overwritten by copyFrom; the copy starts unbound with index -1.
        ColumnRef copy = new ColumnRef(null);
        copy.copyFrom(this);
        return copy;
    }

    /** Copies names and a clone of the expression; the copy is not bound. */
    @Override
    protected void copyFrom(AbstractQueryNode other) {
        ColumnRef o = (ColumnRef) other;
        name = o.name;
        table = o.table;
        alias = o.alias;
        jsComplete = o.jsComplete;
        // The expression is cloned so changes to the copy's expression leave the original alone;
        // binding and index are not copied, so a clone must be bound again before it gives a
        // value.
        expression = o.expression == null ? null : (AbstractQueryNode) o.expression.clone();
    }
}
