package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * The link of the session chain that statements enter. It prepares a request into a cursor, gives
 * the statement's parameters their values and runs it on the rest of the chain, where the table
 * or procedure script gives the rows. For a SELECT it then applies the query to those rows
 * ({@link LocalQueryExecutor}: joins, derived tables, subqueries, WHERE, GROUP BY and aggregates,
 * HAVING, the select list, DISTINCT, ORDER BY, OFFSET and LIMIT); a SELECT without a table runs
 * over one empty row, and the DUAL table is one row with the column DUMMY.
 */
public class DefaultSession extends SessionBase {

    public DefaultSession(ConnectionBase connection, Session next) {
        super(connection, next);
    }

    @Override
    public BulkCursor prepare(QueryRequest request) throws Exception {
        return new RsbConnection(connection, request);
    }

    @Override
    public Result execute(BulkCursor cursor, Parameters parameters, int options) throws Exception {
        // A null parameter set becomes an empty one, so the cursor and the binding below always
        // receive an object.
        Parameters values = parameters == null ? new Parameters() : parameters;
        cursor.setStatement(values);
        QueryRequest request = cursor.getRequest();
        SqlStatement statement = request == null ? null : request.getStatement();
        // In batch mode no names are bound here; the values reach only the cursor.
        if (statement != null && !ModeUtil.isBatch(options)) {
            bind(statement, values);
        }
        Result rows;
        // A PROCEDURE request that carries a SELECT skips the local query engine and goes down the
        // chain as it is.
        if (statement != null && statement.getType() == StatementType.SELECT && statement.getSelect() != null
                && request.getKind() != QueryRequest.PROCEDURE) {
            // MaxRows caps the rows of a statement's query without aggregation or GROUP BY (not
            // the queries the driver makes itself)
            QueryBuilder query = statement.getSelect();
            int maxRows = connection.getIntSetting("MaxRows", -1);
            // The cap applies only to parsed queries without aggregation, and it only lowers a
            // limit: LIMIT 50 with MaxRows 10 becomes 10, while LIMIT 5 stays. MaxRows of 0 or
            // less sets no cap.
            if (maxRows > 0 && statement.isParsed() && !query.isAggregateQuery()
                    && (query.getLimitExpression() == null || query.getLimit() > maxRows)) {
                query.setLimit(new ColumnReference(ValueMath.toTyped(maxRows)));
            }
            rows = select(cursor, values, options, query);
        } else if (statement != null && statement.getType() == StatementType.SHOW) {
            rows = ShowExecutorBase.run(connection, this, statement);
        } else if (statement != null && LocalViewCatalog.isViewStatement(statement)) {
            rows = LocalViewCatalog.run(connection, statement);
        } else {
            rows = super.execute(cursor, values, options);
            // A statement the chain answers with nothing still returns an empty result with no
            // columns, so the listener and the caller never get null.
            if (rows == null) {
                rows = new ProtocolStep(connection, null).withColumns(new Column[0], null).build();
            }
        }
        // Every kind of result reaches the connection's result listener before it is returned.
        connection.getResultListener().onResult(rows);
        return rows;
    }

    /** Gives each named value to the statement's parameter of that name. */
    private static void bind(SqlStatement statement, Parameters values) throws Exception {
        for (Parameter p : values) {
            // A parameter with no name or an empty name is skipped here; the cursor already holds
            // all the values.
            if (p != null && p.getName() != null && !p.getName().isEmpty()) {
                statement.setParameter(p.getName(), p.getValue());
            }
        }
    }

    /**
     * Runs the query in the driver ({@link LocalQueryExecutor}) over the rows of its tables: a
     * query of one table reads it with the statement as given (its script sees the whole
     * statement); a query with joins, derived tables or subqueries reads each table with a plain
     * SELECT * of its own. DUAL is one row with the column DUMMY; a local view runs its query.
     */
    private Result select(final BulkCursor cursor, final Parameters values, final int options, final QueryBuilder query) throws Exception {
        // A union is not rewritten as a whole; each of its queries is rewritten when it runs
        // through select.
        if (query instanceof UnionStatement) {
            return union(values, options, (UnionStatement) query);
        }
        // The rules change the query before the executor sees it, so what they leave is what gets
        // planned.
        rewrite(query);
        boolean single = LocalQueryExecutor.isSingleTable(query);
        // Only a single-table query hands over the cursor, so that table's script sees the whole
        // statement; otherwise each table is read with a SELECT * of its own.
        LocalQueryExecutor executor = new LocalQueryExecutor(connection, query, new ChainReader(single ? cursor : null, values, options));
        executor.prepare();
        return executor;
    }

    /**
     * Runs a UNION: each of its queries as a SELECT of its own (so each table is read through its
     * script), the rows of the second after those of the first, then the union's DISTINCT (UNION
     * without ALL), ORDER BY and row window over them. The columns are those of the first query.
     *
     * @throws Exception when the queries give different numbers of columns, or one fails.
     */
    private Result union(Parameters values, int options, UnionStatement union) throws Exception {
        // Both queries are read completely into memory before the union's DISTINCT, ORDER BY and
        // row window are applied.
        QueryEvaluator.Rows first = branch(values, options, union.getLeft());
        QueryEvaluator.Rows second = branch(values, options, union.getRight());
        if (first.names.length != second.names.length) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The queries of a UNION give different numbers of columns ({0} and {1}).",
                    first.names.length, second.names.length);
        }
        // The second query's rows follow the first query's rows; the second query's names and
        // types are not used.
        first.rows.addAll(second.rows);
        java.util.Vector<java.util.Vector> data = new java.util.Vector<java.util.Vector>();
        for (Object[] row : new QueryEvaluator(union, first.names, first.types).apply(first.rows.iterator())) {
            data.add(new java.util.Vector<Object>(java.util.Arrays.asList(row)));
        }
        // The columns are copied into a Column[], the array type that withColumns takes.
        Column[] columns = java.util.Arrays.copyOf(first.columns, first.columns.length, Column[].class);
        return new ProtocolStep(connection, null).withColumns(columns, data).build();
    }

    /** The columns and rows of one query of a UNION, run as a statement of its own. */
    private QueryEvaluator.Rows branch(Parameters values, int options, QueryBuilder query) throws Exception {
        // Each query gets its own cursor and TABLE request, so it runs as a statement of its own.
        BulkCursor cursor = prepare(new QueryRequest(new SqlStatement(query), QueryRequest.TABLE));
        cursor.setStatement(values);
        return LocalQueryExecutor.readResult(select(cursor, values, options, query), true, true);
    }

    /**
     * Runs the rewrite rules of the engine over the query before it is planned, in a fixed order;
     * each rule decides itself whether it applies (a query, and not listed in the connection's
     * DisableEngineOptimization option). A rule that fails records the error (logged) instead of
     * throwing; what it changed before that is a whole rewrite step, so the query stays valid.
     */
    private void rewrite(QueryBuilder query) {
        QueryContext context = new QueryContext(connection);
        List<Exception> errors = new ArrayList<Exception>();
        // The rules run in this order, and each one sees the query as the previous one left it.
        RewriteRule[] rules = {
            new CatalogQualifierRemover(context, errors),
            new MinimizeIsnullKeyColumnRule(context, errors),
            new SubQueryCriteria(context, errors),
            new RemoveDistinctIfColumnUniqueRule(context, errors)
        };
        RewriteResult result = new RewriteResult(query, false);
        for (RewriteRule rule : rules) {
            if (rule.isApplicable(query)) {
                rule.apply(query, result);
            }
        }
        // Failures are only logged once all rules have run, and the query goes on with whatever
        // the rules left.
        for (Exception e : errors) {
            connection.log(3, LogCategory.QUERY, "A rewrite rule failed on [{0}]: {1}", new Object[] {query, e});
        }
    }

    /**
     * Reads the tables of a query from the rest of the chain: with a cursor, the one table of the
     * query through that cursor; otherwise each table with a SELECT * of its own. DUAL and the
     * local views are answered here.
     */
    private final class ChainReader implements QueryEvaluator.TableReader {
        private final BulkCursor cursor;
        private final Parameters values;
        private final int options;

        ChainReader(BulkCursor cursor, Parameters values, int options) {
            this.cursor = cursor;
            this.values = values;
            this.options = options;
        }

        @Override
        public QueryEvaluator.Rows read(TableRef table) throws Exception {
            // DUAL and the local views are answered here and never reach the chain.
            if (isDual(table)) {
                return dual(true);
            }
            String view = viewQuery(table);
            if (view != null) {
                // A view's tables are read through a new reader with no cursor and no parameters,
                // so each is a SELECT * of its own.
                return LocalQueryExecutor.viewRows(connection, table.getName(), view, new ChainReader(null, new Parameters(), options));
            }
            // The outer WHERE is used only when a cursor is present, that is for a single-table
            // query; otherwise where stays null.
            QueryBuilder select = cursor == null || cursor.getRequest() == null || cursor.getRequest().getStatement() == null
                    ? null : cursor.getRequest().getStatement().getSelect();
            SqlCondition where = select == null ? null : select.getWhere();
            boolean tables = "sys_tables".equalsIgnoreCase(table.getName());
            boolean columns = "sys_tablecolumns".equalsIgnoreCase(table.getName());
            // The Location's script tables are fetched only for the two system tables; for any
            // other table scripts stays null.
            List<ResultTable> scripts = tables || columns ? locationTables() : null;
            // the columns of a table script of the Location come from its script, not from the URI's discovery
            // (which, without a URI, has nothing to read)
            String only = columns ? fixedValue(where, "TableName") : null;
            // sys_tablecolumns is built from getColumns instead of the chain when the WHERE names
            // a script table, or when there is no URI and there are scripts. For example, WHERE
            // TableName = 'Orders' with an Orders script never calls the chain.
            if (only != null && named(scripts, only)
                    || columns && only == null && StringUtil.isNullOrEmpty(connection.getSetting("URI")) && !scripts.isEmpty()) {
                return withViews(table, describe(table), where, scripts);
            }
            // DefaultSession.super runs the rest of the chain directly, bypassing this class's own
            // execute and its SELECT handling.
            Result raw = cursor != null ? DefaultSession.super.execute(cursor, values, options) : readTable(table, options);
            return withViews(table, LocalQueryExecutor.readResult(raw, true, true), where, scripts);
        }

        @Override
        public QueryEvaluator.Rows describe(TableRef table) throws Exception {
            // describe gives only names and types; the rows stay null.
            if (isDual(table)) {
                return dual(false);
            }
            // A view declares no columns, so describing it runs its query.
            if (viewQuery(table) != null) {
                return read(table);
            }
            Column[] columns = getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
            String[] names = new String[columns.length];
            int[] types = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                names[i] = columns[i].getName();
                types[i] = columns[i].getDataType();
            }
            return new QueryEvaluator.Rows(names, types, null, columns);
        }
    }

    /**
     * The rows of a system table with the local views and the table scripts of the Location in
     * them: sys_tables lists each view (type VIEW) and each script table the chain's rows lack,
     * sys_tablecolumns lists the columns of each view (its query's result columns) and of each
     * script table (as getColumns gives them) in place of what the chain gave under its name.
     * The scripts are the Location's table scripts ({@link #locationTables()}), read once per
     * system table read; null for other tables.
     */
    private QueryEvaluator.Rows withViews(TableRef table, QueryEvaluator.Rows rows, SqlCondition where,
                                          List<ResultTable> scripts) throws Exception {
        LocalViewCatalog views = LocalViewCatalog.of(connection);
        boolean tables = "sys_tables".equalsIgnoreCase(table.getName());
        boolean columns = "sys_tablecolumns".equalsIgnoreCase(table.getName());
        if (!(tables || columns)) {
            return rows;
        }
        // Rows that have no TableName column are returned unchanged.
        int name = indexOf(rows.names, "TableName");
        if (name < 0) {
            return rows;
        }
        // The views come first, then the script tables; viewCount marks where the scripts begin,
        // and the loop below relies on that.
        List<String> names = views == null ? new ArrayList<String>() : views.getNames();
        int viewCount = names.size();
        for (ResultTable t : scripts) {
            names.add(t.getName());
        }
        // a WHERE that fixes the table name spares running the queries of the other views
        String only = columns ? fixedValue(where, "TableName") : null;
        // In sys_tablecolumns, the chain's rows for any view or script table are dropped (names
        // compared in any case) and rebuilt below from getColumns.
        if (columns) {
            for (java.util.Iterator<Object[]> it = rows.rows.iterator(); it.hasNext(); ) {
                Object n = it.next()[name];
                for (String v : names) {
                    if (n != null && v.equalsIgnoreCase(n.toString())) {
                        it.remove();
                        break;
                    }
                }
            }
        }
        // The table names already present, compared case-insensitively.
        java.util.Set<String> listed = new java.util.TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Object[] r : rows.rows) {
            listed.add(String.valueOf(r[name]));
        }
        for (int i = 0; i < names.size(); i++) {
            String v = names.get(i);
            ResultTable script = i < viewCount ? null : scripts.get(i - viewCount);
            if (tables) {
                // A script table the chain already lists is not added again; views are always
                // added.
                if (script != null && listed.contains(v)) {
                    continue;
                }
                Object[] row = new Object[rows.names.length];
                set(row, rows, "TableName", v);
                set(row, rows, "TableType", script == null ? "VIEW" : script.getType());
                set(row, rows, "CatalogName", script == null ? connection.getDefaultCatalog() : script.getCatalog());
                set(row, rows, "SchemaName", script == null ? connection.getDefaultSchema() : script.getSchema());
                rows.rows.add(row);
                continue;
            }
            // When TableName is fixed, only that table's columns are built, which spares running
            // the other views' queries.
            if (only != null && !only.equalsIgnoreCase(v)) {
                continue;
            }
            // A view's columns are never keys and are always read-only; a script table's columns
            // keep their own flags.
            for (Column c : getColumns(null, null, v, null)) {
                Object[] row = new Object[rows.names.length];
                set(row, rows, "TableName", v);
                set(row, rows, "ColumnName", c.getName());
                set(row, rows, "CatalogName", c.getCatalog());
                set(row, rows, "SchemaName", c.getSchema());
                set(row, rows, "IsKey", script != null && c.isKey() ? "true" : "false");
                set(row, rows, "IsReadOnly", script == null || c.isReadOnly() ? "true" : "false");
                set(row, rows, "Description", c.getDescription());
                rows.rows.add(row);
            }
        }
        return rows;
    }

    /** The value a condition fixes for the column (column = 'value', also within AND), or null. */
    private static String fixedValue(AbstractQueryNode where, String column) {
        // Only AND is searched, left side first, so TableName = 'A' AND x = 1 gives A; an OR or
        // any other operator fixes nothing.
        if (where instanceof LogicalCondition && ((LogicalCondition) where).getOperator() == LogicalOperator.And) {
            String left = fixedValue(((LogicalCondition) where).getLeft(), column);
            return left != null ? left : fixedValue(((LogicalCondition) where).getRight(), column);
        }
        if (where instanceof Comparison && ((Comparison) where).getOperator() == Operator.EQUAL
                && column.equalsIgnoreCase(((Comparison) where).getColumnName())) {
            Comparison c = (Comparison) where;
            // The literal may stand on either side, so 'A' = TableName works like TableName = 'A'.
            AbstractQueryNode value = c.getLeft() instanceof ColumnRef ? c.getRight() : c.getLeft();
            // Only a valid, non-null literal counts; anything else gives null.
            if (value instanceof ColumnReference && value.isValid() && !value.getDataType().isNull()) {
                return value.getDataType().getString("");
            }
        }
        return null;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equalsIgnoreCase(names[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the value in the row under the column of the name, when the rows have one ("true" and
     * "false" as booleans in a boolean column).
     */
    private static void set(Object[] row, QueryEvaluator.Rows rows, String name, Object value) {
        int i = indexOf(rows.names, name);
        if (i >= 0) {
            // For a BOOLEAN or BIT column, text becomes a Boolean: "true" in any case gives true,
            // and any other text gives false.
            boolean bool = rows.types[i] == java.sql.Types.BOOLEAN || rows.types[i] == java.sql.Types.BIT;
            row[i] = bool && value instanceof String ? Boolean.valueOf((String) value) : value;
        }
    }

    /** The tables of the chain that are table scripts of the Location. */
    private List<ResultTable> locationTables() throws Exception {
        List<ResultTable> out = new ArrayList<ResultTable>();
        // super.getTables is used so the views that this class adds are not included.
        ResultTable[] all = super.getTables(null, null, null, null);
        for (int i = 0; all != null && i < all.length; i++) {
            // Only custom tables count, meaning the Location's table scripts.
            if (all[i].isCustom()) {
                out.add(all[i]);
            }
        }
        return out;
    }

    /** True when one of the tables has the name (in any case). */
    private static boolean named(List<ResultTable> tables, String name) {
        for (ResultTable t : tables) {
            if (name.equalsIgnoreCase(t.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The query of the local view the table names, or null when it names none. */
    private String viewQuery(TableRef table) throws Exception {
        LocalViewCatalog views = LocalViewCatalog.of(connection);
        return views == null || table == null || table.getName() == null ? null : views.getQuery(table.getName());
    }

    /** Adds the local views (type VIEW) to the tables of the chain. */
    @Override
    public ResultTable[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
        ResultTable[] tables = super.getTables(catalog, schema, table, types);
        LocalViewCatalog views = LocalViewCatalog.of(connection);
        // The views are added when there is no type filter, or when the filter names VIEW.
        boolean wantViews = types == null || types.length == 0;
        for (int i = 0; types != null && i < types.length; i++) {
            wantViews |= "VIEW".equalsIgnoreCase(types[i]);
        }
        if (views == null || !wantViews) {
            return tables;
        }
        List<ResultTable> all = new ArrayList<ResultTable>(java.util.Arrays.asList(tables == null ? new ResultTable[0] : tables));
        for (String name : views.getNames()) {
            // The table argument is matched as a LIKE pattern against each view name.
            if (table == null || ValueComparator.like(name, table, false)) {
                // Views are listed under the connection's default catalog and schema.
                all.add(new ResultTable(connection.getDefaultCatalog(), connection.getDefaultSchema(), name, "VIEW", null,
                                        views.getQuery(name), false, null));
            }
        }
        return all.toArray(new ResultTable[0]);
    }

    /**
     * The columns of a local view are those of its query's result, listed as columns of the view
     * (under the names the query gives them).
     */
    @Override
    public Column[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        LocalViewCatalog views = LocalViewCatalog.of(connection);
        String view = views == null || table == null ? null : views.getQuery(table);
        if (view == null) {
            return super.getColumns(catalog, schema, table, column);
        }
        // Listing a view's columns runs the view's query.
        QueryEvaluator.Rows rows = LocalQueryExecutor.viewRows(connection, table, view, new ChainReader(null, new Parameters(), 0));
        List<Column> out = new ArrayList<Column>();
        for (Object c : rows.columns) {
            if (c instanceof Column && (column == null || ValueComparator.like(((Column) c).getColumnName(), column, false))) {
                Column from = (Column) c;
                Column copy = Column.copyWithPosition(from, out.size(), connection.getDefaultCatalog(), connection.getDefaultSchema(),
                        table, from.getColumnName(), from.getDataType(), from.baseType, from.getColumnSize(), from.getDecimalDigits(),
                        from.getRadix(), from.isDbGenerated(), from.owned, from.isHidden(), from.isNullable(), true, from.isKey(),
                        from.isAutoIncrement(), from.getDescription(), from.references, from.attributes, from.extra);
                // The aliases from the source query are cleared, so the column is known by its
                // name in the view.
                copy.alias = null;
                copy.tableAlias = null;
                out.add(copy);
            }
        }
        return out.toArray(new Column[0]);
    }

    private static boolean isDual(TableRef table) {
        // Only an unqualified DUAL counts; a DUAL within a schema goes down the chain.
        return table != null && "DUAL".equalsIgnoreCase(table.getName()) && table.getSchema() == null;
    }

    /** The DUAL table: the column DUMMY and, when asked, its one row. */
    private QueryEvaluator.Rows dual(boolean withRow) {
        Column[] columns = IdentifierUtil.loadColumns(connection.getDefaultCatalog(), connection.getDefaultSchema(), "DUAL");
        String[] names = new String[columns.length];
        int[] types = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].getName();
            types[i] = columns[i].getDataType();
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        if (withRow) {
            // The single row has every column null.
            rows.add(new Object[columns.length]);
        }
        return new QueryEvaluator.Rows(names, types, rows, columns);
    }

    /** Runs SELECT * FROM the table on the rest of the chain. */
    private Result readTable(TableRef table, int options) throws Exception {
        QueryBuilder all = new QueryBuilder(ScriptContext.DEFAULT);
        CloneableList<ColumnRef> star = new CloneableList<ColumnRef>();
        star.add(new Wildcard());
        all.setColumns(star);
        all.setTable(new TableRef(table.getCatalog(), table.getSchema(), table.getName(), null));
        // The SELECT * gets a new cursor, and no parameters are passed to it.
        BulkCursor cursor = new RsbConnection(connection, new QueryRequest(new SqlStatement(all), QueryRequest.TABLE));
        // super.execute sends the query straight down the chain, bypassing this class's SELECT
        // handling, so the table is not queried locally again.
        return super.execute(cursor, new Parameters(), options);
    }
}
