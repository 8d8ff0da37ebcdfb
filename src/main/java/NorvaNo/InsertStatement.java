package NorvaNo;

/**
 * INSERT [INTO] table [(columns)] VALUES (values)[, (values) ...] | SELECT ...; also the base of
 * UPSERT. With one row of values, each column of {@link #getColumns()} carries its value (the
 * node of the row) as its expression; {@link #getRows()} holds every row of values. With a
 * SELECT, the columns carry no values and {@link #getSelect()} gives the query.
 */
public class InsertStatement extends ClauseBase {
    /** The keyword of the statement: INSERT, or UPSERT for that subclass. */
    protected String operationName = "INSERT";
    private CloneableList<ColumnRef> columns = new CloneableList<ColumnRef>();
    private CloneableList<CloneableList<AbstractQueryNode>> rows = new CloneableList<CloneableList<AbstractQueryNode>>();
    private QueryBuilder select;

    public InsertStatement(ScriptContext context) {
        super(context);
    }

    /** Parses the statement from its leading keyword on. */
    public InsertStatement(Parser parser, ScriptContext context) throws Exception {
        super(context);
        // The parser fills this object's table, columns, rows or select.
        ParserUtils.parseInsert(parser, this);
    }

    public String getOperationName() {
        return operationName;
    }

    /** The target table. */
    public TableRef getTable() {
        return target;
    }

    public void setTable(TableRef table) {
        setTarget(table);
    }

    /** The columns, each with its value when there is one row of values. */
    public CloneableList<ColumnRef> getColumns() {
        return columns;
    }

    public void setColumns(CloneableList<ColumnRef> columns) {
        // A null list becomes an empty one, so process and copyFrom can iterate without a check.
        this.columns = columns == null ? new CloneableList<ColumnRef>() : columns;
    }

    /** The rows of VALUES, each a list of value expressions; empty for INSERT ... SELECT. */
    public CloneableList<CloneableList<AbstractQueryNode>> getRows() {
        return rows;
    }

    /** The query of INSERT ... SELECT, or null. */
    public QueryBuilder getSelect() {
        return select;
    }

    public void setSelect(QueryBuilder select) {
        this.select = select;
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        super.process(visitor);
        for (ColumnRef c : columns) {
            c.process(visitor);
        }
        for (CloneableList<AbstractQueryNode> row : rows) {
            for (int i = 0; i < row.size(); i++) {
                // A value that is the same node as its column's expression (the first row's) is
                // skipped here and left to the columns processed above; the identity check keeps
                // it from being visited twice. Values past the column count and those of other
                // rows are visited here.
                if (i >= columns.size() || columns.get(i).getExpression() != row.get(i)) {
                    row.get(i).process(visitor);
                }
            }
        }
        if (select != null) {
            select.process(visitor);
        }
    }

    @Override
    public Object clone() {
        // Only the script context goes to the constructor; copyFrom sets everything else, the
        // keyword included.
        InsertStatement copy = new InsertStatement(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        super.copyFrom(other);
        InsertStatement o = (InsertStatement) other;
        operationName = o.operationName;
        columns = (CloneableList<ColumnRef>) o.columns.clone();
        rows = (CloneableList<CloneableList<AbstractQueryNode>>) o.rows.clone();
        select = o.select == null ? null : (QueryBuilder) o.select.clone();
        // a column's value is the node of the first row, so a parameter given a value is seen by both
        for (int i = 0; i < columns.size() && !rows.isEmpty() && i < rows.get(0).size(); i++) {
            if (columns.get(i).getExpression() != null) {
                // This must come after rows is replaced above, so the column takes the node held
                // in this copy's first row. Columns without a value stay without one.
                columns.get(i).setExpression(rows.get(0).get(i));
            }
        }
    }
}
