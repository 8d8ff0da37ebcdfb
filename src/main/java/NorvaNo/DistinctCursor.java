package NorvaNo;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Will remove duplicate rows from the input.
 */
public class DistinctCursor extends DelegatingNode {
    private HashSet<Object> seenValues;
    private static Expression endMarker = ExpressionConstants.EMPTY;
    private RowCursor sourceCursor;
    /**
     * Set to "true" only if the parent node selects "*"; the values are then
     * returned as a single result set.
     */
    private boolean starSelected;

    public DistinctCursor(FunctionCall group, QueryOptions options) {
        super("DISTINCT", options);
        // With DistinctOptions no set is created, and wrapEncrypted then passes every value
        // through without removing duplicates.
        if (!(options instanceof DistinctOptions))
            seenValues = new HashSet<Object>();
        setColumnGroup(group);
    }

    boolean isStarSelected() {
        return starSelected;
    }

    @Override
    public void prepare(QueryNode jobExecutionContext, QueryNode parentNode) throws Exception {
        // Check whether the parent selects "*"
        starSelected = parentNode != null &&
                parentNode instanceof ElementNode &&
                StringUtil.areEqual(((ElementNode) parentNode).getExpression(), "*");
        super.prepare(jobExecutionContext, parentNode);
    }

    @Override
    public void setCursor(RowCursor cursor) throws Exception {
        super.setCursor(cursor);
        sourceCursor = cursor;
    }

    @Override
    public void setFetchSize(int size) {
        if (getSource() != null)
            getSource().setFetchSize(size);
    }

    @Override
    protected Expression evaluate(Value value) throws Exception {
        if (starSelected)
            return buildResultSet(value);
        else
            return super.evaluate(value);
    }

    @Override
    protected Expression wrapEncrypted(Expression expr) {
        if (seenValues == null)
            return expr;
        // Null values and repeated values are both replaced by the empty end marker rather than
        // dropped.
        if (expr == null || expr.isNull())
            return endMarker;

        Expression key = expr;
        // The converted value is used as the duplicate key so that equal values of different forms
        // match; on a failed conversion the raw expression is used.
        try {
            key = ExpressionConverter.convert(expr, expr.getType(), expr.getScale(),
                    sourceCursor);
        } catch (Exception ex) {
        }

        // Ignore those values we have already seen
        if (seenValues.contains(key.getValue()))
            return endMarker;
        seenValues.add(key.getValue());

        return expr;
    }

    /**
     * Collects every value into one result set tied to the source cursor, with no duplicate
     * removal.
     */
    private Expression buildResultSet(Value values) {
        // Collect all the values into a single result set
        DistinctResultSet rs = new DistinctResultSet(sourceCursor);

        Iterator iter = values.iterator();
        while (iter.hasNext())
            rs.add((Expression) iter.next());

        return rs;
    }

    @Override
    protected Expression wrapDecrypted(Expression expr) {
        return expr;
    }

    /**
     * A {@link ResultSetExpression} whose value is the result set itself.
     */
    static class DistinctResultSet extends ResultSetExpression implements CollectionExpression {
        public DistinctResultSet(RowCursor cursor) {
            super(cursor);
        }

        @Override
        public Object getValue() {
            return this;
        }
    }
}
