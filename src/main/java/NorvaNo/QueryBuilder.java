package NorvaNo;

/**
 * A SELECT statement: [DISTINCT] select list, [INTO table], FROM tables (each with its chain of
 * joins), WHERE, GROUP BY, HAVING, ORDER BY, and the row window (LIMIT/OFFSET, TOP,
 * OFFSET ... FETCH). Also the SELECT of a subquery, a derived table and INSERT ... SELECT.
 */
public class QueryBuilder extends ClauseBase {
    /**
     * The list fields are never null, because their setters replace null with an empty list.
     */
    protected CloneableList<ColumnRef> columns = new CloneableList<ColumnRef>();
    protected boolean distinct;
    protected TableRef into;
    protected CloneableList<TableRef> tables = new CloneableList<TableRef>();
    /** The first table of the FROM clause, or null. */
    protected TableRef table;
    protected SqlCondition where;
    protected CloneableList<AbstractQueryNode> groupBy = new CloneableList<AbstractQueryNode>();
    protected SqlCondition having;
    protected CloneableList<OrderByItem> orderBy = new CloneableList<OrderByItem>();
    /** The number of rows to skip, or null. */
    protected AbstractQueryNode offset;
    /** The largest number of rows to return, or null for all. */
    protected AbstractQueryNode limit;

    /** Gives the rows of the query where it stands in an expression; set by an evaluation. */
    public interface RowSupplier {
        java.util.List<Object[]> getRows() throws Exception;
    }

    /**
     * Null until an evaluation attaches it; isValid and getDataType depend on it.
     */
    private RowSupplier rowSupplier;

    public QueryBuilder(ScriptContext context) {
        super(context);
    }

    /**
     * Lets the query stand in an expression (a subquery) of an evaluation: the supplier gives its
     * rows for the current row of the outer query; null detaches it.
     */
    public void setRowSupplier(RowSupplier supplier) {
        this.rowSupplier = supplier;
    }

    /**
     * The rows of the query where it stands in an expression, for the current row of the outer
     * query.
     *
     * @throws RuntimeException when the query is not attached to an evaluation or fails.
     */
    public java.util.List<Object[]> getSubqueryRows() {
        // Outside an evaluation this fails instead of giving no rows.
        if (rowSupplier == null) {
            throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL, "Subqueries cannot be evaluated here."));
        }
        // Runtime exceptions pass unchanged; checked ones are wrapped with the SQL category, since
        // this method declares none.
        try {
            return rowSupplier.getRows();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw ExceptionHelper.toRuntimeException(ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.SQL));
        }
    }

    /** The values of the first column of the subquery's rows. */
    public java.util.List<Object> getSubqueryValues() {
        java.util.List<Object> values = new java.util.ArrayList<Object>();
        for (Object[] row : getSubqueryRows()) {
            // A row with no columns contributes null, so the list holds one value per row.
            values.add(row.length == 0 ? null : row[0]);
        }
        return values;
    }

    /** A subquery has a value once an evaluation attached it. */
    @Override
    public boolean isValid() {
        return rowSupplier != null;
    }

    /**
     * The value of a scalar subquery: the first column of its one row, null when it has no row.
     *
     * @throws RuntimeException when it gives more than one row.
     */
    @Override
    public TypedValue getDataType() {
        // An unattached subquery gives NULL here, while getSubqueryRows would fail.
        if (rowSupplier == null) {
            return TypedValue.nullValue();
        }
        java.util.List<Object[]> rows = getSubqueryRows();
        if (rows.isEmpty()) {
            return TypedValue.nullValue();
        }
        // Two or more rows is an error, because a scalar subquery yields at most one value.
        if (rows.size() > 1) {
            throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                    "The subquery returned more than one row where one value is expected."));
        }
        return ValueMath.toTyped(rows.get(0).length == 0 ? null : rows.get(0)[0]);
    }

    /** The select list; * and t.* are {@link Wildcard} items. */
    public CloneableList<ColumnRef> getColumns() {
        return columns;
    }

    public void setColumns(CloneableList<ColumnRef> columns) {
        this.columns = columns == null ? new CloneableList<ColumnRef>() : columns;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /** True when the select list holds a * or t.*. */
    public boolean isWildcard() {
        for (ColumnRef c : columns) {
            if (c instanceof Wildcard) {
                return true;
            }
        }
        return false;
    }

    /** The table of SELECT ... INTO, or null. */
    public TableRef getInto() {
        return into;
    }

    public void setInto(TableRef into) {
        this.into = into;
    }

    /** The tables of the FROM clause, in order; each may carry a chain of joins. */
    public CloneableList<TableRef> getTables() {
        return tables;
    }

    public void setTables(CloneableList<TableRef> tables) {
        this.tables = tables == null ? new CloneableList<TableRef>() : tables;
        // Keeps table, tableName, target and targetName in step with the first entry of the list.
        setMainTable(this.tables.isEmpty() ? null : this.tables.get(0));
    }

    /** The first table of the FROM clause, or null for a SELECT without FROM. */
    public TableRef getTable() {
        return table;
    }

    /** Makes the table the first of the FROM clause. */
    public void setTable(TableRef table) {
        // An empty FROM gets the table appended; otherwise it replaces the first entry, and later
        // tables stay.
        if (tables.isEmpty()) {
            tables.add(table);
        } else {
            tables.set(0, table);
        }
        setMainTable(table);
    }

    private void setMainTable(TableRef t) {
        // The ClauseBase target fields follow the first FROM table; changes to it go through here
        // to keep the fields in step.
        this.table = t;
        this.tableName = t == null ? null : t.getName();
        this.target = t;
        this.targetName = this.tableName;
    }

    /** Every join of the FROM clause, in order. */
    public CloneableList<JoinClause> getJoins() {
        // A new list on every call, so adding to it leaves the query unchanged.
        CloneableList<JoinClause> joins = new CloneableList<JoinClause>();
        for (TableRef t : tables) {
            ParserUtils.collectJoins(joins, t);
        }
        return joins;
    }

    /**
     * The table of the FROM clause (joined tables included) whose alias is the given name, else
     * the first whose name is; null when none.
     */
    public TableRef findTable(String name) {
        // An alias match wins wherever it stands; otherwise the first name match is kept. In FROM
        // a AS b JOIN b, findTable("b") gives a.
        TableRef byName = null;
        for (TableRef t : ParserUtils.allTables(this)) {
            if (t.getAlias() != null && t.getAlias().equalsIgnoreCase(name)) {
                return t;
            }
            if (byName == null && t.getName() != null && t.getName().equalsIgnoreCase(name)) {
                byName = t;
            }
        }
        return byName;
    }

    @Override
    public TableRef resolveTable(String name) {
        TableRef t = findTable(name);
        // When no FROM table matches, ClauseBase resolves the name.
        return t != null ? t : super.resolveTable(name);
    }

    public SqlCondition getWhere() {
        return where;
    }

    public void setWhere(SqlCondition where) {
        this.where = where;
    }

    /** ANDs a condition onto the WHERE condition. */
    public void addWhere(SqlCondition condition) {
        where = where == null ? condition : new LogicalCondition(where, LogicalOperator.And, condition);
    }

    @Override
    public SqlCondition getWhereCondition() {
        return where;
    }

    @Override
    public void setWhereCondition(SqlCondition whereCondition) {
        setWhere(whereCondition);
    }

    @Override
    public void addWhereCondition(SqlCondition condition) {
        addWhere(condition);
    }

    public CloneableList<AbstractQueryNode> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(CloneableList<AbstractQueryNode> groupBy) {
        this.groupBy = groupBy == null ? new CloneableList<AbstractQueryNode>() : groupBy;
    }

    public SqlCondition getHaving() {
        return having;
    }

    public void setHaving(SqlCondition having) {
        this.having = having;
    }

    public CloneableList<OrderByItem> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(CloneableList<OrderByItem> orderBy) {
        this.orderBy = orderBy == null ? new CloneableList<OrderByItem>() : orderBy;
    }

    /**
     * The largest number of rows to return (LIMIT, TOP, FETCH FIRST), or -1 when there is no
     * limit or its value (a parameter not yet bound) is not known.
     */
    public int getLimit() {
        return toCount(limit);
    }

    /** The LIMIT expression, or null. */
    public AbstractQueryNode getLimitExpression() {
        return limit;
    }

    public void setLimit(AbstractQueryNode limit) {
        this.limit = limit;
    }

    /** The number of rows to skip (OFFSET), or -1 when there is none or it is not known. */
    public int getOffset() {
        return toCount(offset);
    }

    /** The OFFSET expression, or null. */
    public AbstractQueryNode getOffsetExpression() {
        return offset;
    }

    public void setOffset(AbstractQueryNode offset) {
        this.offset = offset;
    }

    private static int toCount(AbstractQueryNode node) {
        // -1 when the expression cannot be evaluated now, as with a parameter not yet bound.
        if (node == null || !Filter.matches(node, true)) {
            return -1;
        }
        java.math.BigDecimal d = ValueMath.toDecimal(ValueMath.toJava(Filter.evaluate(node, true)));
        // Negative or non-numeric values also give -1, the same as no limit.
        if (d == null || d.signum() < 0) {
            return -1;
        }
        // Capped at Integer.MAX_VALUE, so 5000000000 gives 2147483647; intValue drops any
        // fraction, so 2.7 gives 2.
        return d.min(java.math.BigDecimal.valueOf(Integer.MAX_VALUE)).intValue();
    }

    /** True when the query groups rows: GROUP BY, or an aggregate in the select list or HAVING. */
    public boolean isAggregateQuery() {
        return ParserUtils.isAggregateQuery(this);
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        // Visits the query, then FROM, the select list, WHERE, GROUP BY, HAVING and ORDER BY;
        // INTO, LIMIT and OFFSET are not visited.
        visitor.visitQuery(this);
        for (TableRef t : tables) {
            t.process(visitor);
        }
        for (ColumnRef c : columns) {
            c.process(visitor);
        }
        if (where != null) {
            where.process(visitor);
        }
        for (AbstractQueryNode g : groupBy) {
            g.process(visitor);
        }
        if (having != null) {
            having.process(visitor);
        }
        for (OrderByItem o : orderBy) {
            o.process(visitor);
        }
    }

    @Override
    public Object clone() {
        // A new builder on the same script context; the row supplier is not copied, so the clone
        // starts unattached.
        QueryBuilder copy = new QueryBuilder(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        super.copyFrom(other);
        QueryBuilder o = (QueryBuilder) other;
        columns = (CloneableList<ColumnRef>) o.columns.clone();
        distinct = o.distinct;
        into = o.into == null ? null : (TableRef) o.into.clone();
        tables = (CloneableList<TableRef>) o.tables.clone();
        // table is taken from the copy's own list, not from the source's first table.
        setMainTable(tables.isEmpty() ? null : tables.get(0));
        where = o.where == null ? null : (SqlCondition) o.where.clone();
        groupBy = (CloneableList<AbstractQueryNode>) o.groupBy.clone();
        having = o.having == null ? null : (SqlCondition) o.having.clone();
        orderBy = (CloneableList<OrderByItem>) o.orderBy.clone();
        offset = o.offset == null ? null : (AbstractQueryNode) o.offset.clone();
        limit = o.limit == null ? null : (AbstractQueryNode) o.limit.clone();
    }

    @Override
    public String toString() {
        return ParserUtils.toSql(this);
    }
}
