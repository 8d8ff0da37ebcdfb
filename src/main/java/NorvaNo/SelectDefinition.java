package NorvaNo;

/**
 * This is a class to represent the definition of a SELECT statement with
 * columns and expressions.
 */
public final class SelectDefinition
{
    // ***************************************************
    // Instance Fields.
    // ***************************************************

    /** The list of columns and aliases. */
    private CloneableList<OrderByItem> columnList = new CloneableList<OrderByItem>();

    /** The list of select expressions. */
    private CloneableList<AbstractQueryNode> expressionList = new CloneableList<AbstractQueryNode>();

    /** The filter expression. */
    private SqlCondition filter;

    // ***************************************************
    // Constructors.
    // ***************************************************

    /**
     * Creates a new instance of the <code>SelectDefinition</code> class from
     * the specified query components.
     * 
     * @param expressions
     *            The array of SELECT type expressions (may not be
     *            <code>null</code>).
     * @param columns
     *            The array of SELECT columns and aliases (may not be
     *            <code>null</code>).
     * @param filter
     *            The SELECT filter expression.
     */
    public SelectDefinition(AbstractQueryNode[] expressions,
            OrderByItem[] columns, SqlCondition filter)
    {
        // Both arrays must be non-null, because the loops throw on null. Elements are copied into
        // new lists, while the arrays themselves are not kept.
        for (OrderByItem column : columns) {
            this.columnList.add(column);
        }

        for (AbstractQueryNode exp : expressions) {
            this.expressionList.add(exp);
        }

        this.filter = filter;
    }

    // ***************************************************
    // Public Instance Properties.
    // ***************************************************

    /**
     * Returns the <code>CloneableList</code> of columns and their aliases.
     * 
     * @return A <code>CloneableList</code> where each element is an
     *         <code>OrderByItem</code> object.
     */
    public CloneableList<OrderByItem> getColumns()
    {
        // This returns the live list, so changes made by the caller affect this definition.
        return this.columnList;
    }

    /**
     * Returns the <code>CloneableList</code> of select type expressions.
     * 
     * @return A <code>CloneableList</code> where each element is an
     *         <code>AbstractQueryNode</code> object.
     */
    public CloneableList<AbstractQueryNode> getExpressions()
    {
        return this.expressionList;
    }

    /**
     * Returns the filter expression.
     * 
     * @return The <code>SqlCondition</code> given at construction.
     */
    public SqlCondition getFilter()
    {
        return this.filter;
    }
}
