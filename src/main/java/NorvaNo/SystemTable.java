package NorvaNo;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Vector;

import rssbus.RSBItem;

/**
 * A table the driver answers itself rather than a script (sys_syncstatus): a name, fixed columns
 * made by {@link #createColumns()}, and rows made by {@link #execute(Session, QueryBuilder,
 * Parameters)} as items whose attributes are the columns' values in text.
 */
abstract class SystemTable {
    protected final String name;
    protected Column[] columns;

    protected SystemTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Makes the columns; subclasses fill {@link #columns} and then call this, which numbers them. */
    public void createColumns() throws Exception {
        // Gives an empty array when a subclass set no columns, so getColumns never returns null.
        if (columns == null) {
            columns = new Column[0];
        }
    }

    public Column[] getColumns() throws Exception {
        // Columns are made on first use only. Once set, they are never made again.
        if (columns == null) {
            createColumns();
        }
        return columns;
    }

    /** The rows of the table for a query on it; the query's WHERE may narrow them. */
    public abstract List<RSBItem> execute(Session session, QueryBuilder query, Parameters params) throws Exception;

    /** The rows as a result, each attribute converted to its column's type. */
    public Result read(Session session, QueryBuilder query, Parameters params) throws Exception {
        Column[] cols = getColumns();
        Vector<Vector> rows = new Vector<Vector>();
        for (RSBItem item : execute(session, query, params)) {
            Vector<Object> row = new Vector<Object>(cols.length);
            for (Column c : cols) {
                // Attributes are read by column name. A missing attribute becomes null.
                row.add(toValue(item.getAttr(c.getName()), c.getDataType()));
            }
            rows.add(row);
        }
        return new ProtocolStep(session.getBulkContext(), null).withColumns(cols, rows).build();
    }

    private static Object toValue(String text, int type) {
        if (text == null) {
            return null;
        }
        switch (type) {
            case Types.INTEGER:
                // Text that is not an integer, even after trimming, throws NumberFormatException.
                return Integer.valueOf(text.trim());
            case Types.TIMESTAMP:
                return new Timestamp(Clock.parse(text).getTimeInMillis());
            default:
                return text;
        }
    }

    protected Column stringColumn(int ordinal, String column, int size) {
        return column(ordinal, column, Types.VARCHAR, size);
    }

    protected Column dateTimeColumn(int ordinal, String column) {
        return column(ordinal, column, Types.TIMESTAMP, 23);
    }

    protected Column intColumn(int ordinal, String column) {
        // 10 digits hold the largest int, 2147483647.
        return column(ordinal, column, Types.INTEGER, 10);
    }

    private Column column(int ordinal, String column, int type, int size) {
        return new ColumnDefinition(ordinal, null, null, name, column, type, type, size, 0, 10, false, false, false,
                                    true, true, false, false, null, null, null);
    }

    /**
     * The value the query's WHERE fixes for the column (WHERE col = 'x' gives x, also inside an
     * AND), or null when it fixes none.
     */
    protected String getCriteriaValue(QueryBuilder query, String column, Parameters params) throws Exception {
        return query == null ? null : criteriaValue(query.getWhere(), column, params);
    }

    private static String criteriaValue(AbstractQueryNode node, String column, Parameters params) throws Exception {
        if (node instanceof LogicalCondition) {
            LogicalCondition l = (LogicalCondition) node;
            // An OR, or any other operator, does not fix a single value, so it gives none.
            if (l.getOperator() != LogicalOperator.And) {
                return null;
            }
            String v = criteriaValue(l.getLeft(), column, params);
            // When both sides of the AND fix the column, the left side wins.
            return v != null ? v : criteriaValue(l.getRight(), column, params);
        }
        if (!(node instanceof Comparison) || ((Comparison) node).getOperator() != Operator.EQUAL) {
            return null;
        }
        Comparison c = (Comparison) node;
        AbstractQueryNode col = c.getLeft();
        AbstractQueryNode value = c.getRight();
        // Accepts 'x' = col as well as col = 'x'.
        if (!(col instanceof ColumnRef)) {
            col = c.getRight();
            value = c.getLeft();
        }
        if (!(col instanceof ColumnRef) || !column.equalsIgnoreCase(((ColumnRef) col).getName())
                || !(value instanceof ColumnReference)) {
            return null;
        }
        ColumnReference ref = (ColumnReference) value;
        // A parameter without a value of its own is looked up in params. The match is a suffix of
        // its name against the parameter's name with "@" removed, so a parameter named @id matches
        // a reference whose name ends in "id".
        if (ParserUtils.isParameter(ref) && ref.getDataType().isNull() && params != null) {
            for (Parameter p : params) {
                if (p.getName() != null && ref.getName().endsWith(p.getName().replace("@", ""))) {
                    return p.getValue() == null ? null : p.getValue().toString();
                }
            }
        }
        // A null literal fixes no value.
        return ref.getDataType().isNull() ? null : ref.getStringValue();
    }
}
