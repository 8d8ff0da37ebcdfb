package NorvaNo;

/**
 * An item of ORDER BY: an expression (a column, an alias of the select list, a select list
 * position or any expression) and its direction. Nulls sort first ascending and last descending
 * unless NULLS FIRST or NULLS LAST says otherwise.
 */
public class OrderByItem implements DeepCloneable {
    private AbstractQueryNode expression;
    private boolean descending;
    private Boolean nullsFirst;

    public OrderByItem(AbstractQueryNode expression, boolean descending) {
        this.expression = expression;
        this.descending = descending;
    }

    public AbstractQueryNode getExpression() {
        return expression;
    }

    public boolean isDescending() {
        return descending;
    }

    /** True when nulls sort before other values. */
    public boolean isNullsFirst() {
        return nullsFirst == null ? !descending : nullsFirst;
    }

    public void setNullsFirst(Boolean nullsFirst) {
        this.nullsFirst = nullsFirst;
    }

    public void process(ScriptVisitor visitor) throws Exception {
        if (expression != null) {
            expression.process(visitor);
        }
    }

    @Override
    public Object clone() {
        OrderByItem copy = new OrderByItem(expression == null ? null : (AbstractQueryNode) expression.clone(), descending);
        copy.nullsFirst = nullsFirst;
        return copy;
    }

    @Override
    public String toString() {
        return expression + (descending ? " DESC" : "");
    }
}
