package NorvaNo;

import java.util.LinkedHashMap;
import java.util.Map;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Carries the values a data-changing statement gives (the columns of INSERT, the assignments of
 * UPDATE, and the column = value comparisons of the WHERE clause) into the request of an
 * operation, and back onto the rows the operation returns, so that a result row names the
 * values it was made for.
 */
public class TableMapper
{
    private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    /** The values of the statement of the running operation (the context's query object). */
    public TableMapper(RSBItem item, RSBContext context) throws RSBException
    {
        Object q = context.getObject("query");
        // A query object that is not a SqlStatement gives no values.
        collect(q instanceof SqlStatement ? (SqlStatement) q : null);
    }

    /** The values of the given statement. */
    public TableMapper(RSBItem item, SqlStatement query)
    {
        collect(query);
    }

    private void collect(SqlStatement query)
    {
        if (query == null || query.getStatement() == null)
        {
            return;
        }
        ClauseBase stm = query.getStatement();
        // Statements other than INSERT and UPDATE give only their WHERE values.
        CloneableList<ColumnRef> cols = null;
        if (stm instanceof InsertStatement)
        {
            cols = ((InsertStatement) stm).getColumns();
        }
        else if (stm instanceof UpdateStatement)
        {
            cols = ((UpdateStatement) stm).getAssignments();
        }
        if (cols != null)
        {
            for (ColumnRef c : cols)
            {
                // Assignments without a name or an expression are skipped.
                if (c.getExpression() != null && c.getName() != null)
                {
                    values.put(c.getName(), c.getExpression().getDataType().getString(null));
                }
            }
        }
        where(stm.getWhereCondition());
    }

    private void where(AbstractQueryNode node)
    {
        // Both sides of every logical condition are walked, not just those of an AND.
        if (node instanceof LogicalCondition)
        {
            where(((LogicalCondition) node).getLeft());
            where(((LogicalCondition) node).getRight());
        }
        else if (node instanceof Comparison && ((Comparison) node).getOperator() == Operator.EQUAL)
        {
            AbstractQueryNode l = ((Comparison) node).getLeft();
            AbstractQueryNode r = ((Comparison) node).getRight();
            // The first value for a column is kept. INSERT and UPDATE values come before WHERE
            // values, and an earlier comparison comes before a later one. The map keeps that
            // order.
            if (l instanceof ColumnRef && r instanceof ColumnReference && !values.containsKey(((ColumnRef) l).getName()))
            {
                values.put(((ColumnRef) l).getName(), ((ColumnReference) r).getStringValue());
            }
            else if (r instanceof ColumnRef && l instanceof ColumnReference && !values.containsKey(((ColumnRef) r).getName()))
            {
                values.put(((ColumnRef) r).getName(), ((ColumnReference) l).getStringValue());
            }
        }
    }

    /** Puts the statement's values on the request item, where it has none of its own. */
    public void map(RSBItem item, RSBContext context) throws RSBException
    {
        fill(item);
    }

    /** As {@link #map(RSBItem, RSBContext)}, for an XML request. */
    public void mapXml(RSBItem item, RSBContext context, boolean xmlTable) throws RSBException
    {
        fill(item);
    }

    /** As {@link #map(RSBItem, RSBContext)}; for an XML table request the output item gets them too. */
    public void mapXmlTable(RSBItem item, RSBContext context, boolean xmlTable, RSBItem outputItem) throws RSBException
    {
        fill(item);
        // The output item is filled only for an XML table request.
        if (xmlTable && outputItem != null)
        {
            fill(outputItem);
        }
    }

    /** True when the statement gave values that a returned row can carry. */
    public boolean matches(RSBItem item)
    {
        // Does not compare the row's values. It only says there are values to carry onto the row.
        return item != null && !values.isEmpty();
    }

    /** Puts the statement's values on a returned row, where the row has none of its own. */
    public void map(RSBItem item) throws RSBException
    {
        fill(item);
    }

    private void fill(RSBItem item) throws RSBException
    {
        for (Map.Entry<String, String> e : values.entrySet())
        {
            // Null values are never written, and attributes that already have a value are left as
            // they are.
            if (e.getValue() != null && StringUtil.isNullOrEmpty(item.getAttr(e.getKey())))
            {
                item.setAttr(e.getKey(), e.getValue());
            }
        }
    }
}
