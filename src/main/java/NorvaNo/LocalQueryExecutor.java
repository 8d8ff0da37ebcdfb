package NorvaNo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Runs a SELECT in the driver itself ({@link QueryEvaluator}) and gives its rows as a
 * {@link Result}: over the rows of a source result (the query's one table, or the single row of
 * the DUAL table), or over the tables a {@link QueryEvaluator.TableReader} reads (joins, derived
 * tables, subqueries). {@link #prepare()} runs the query; the rows are then read like those of
 * any result. A WHERE condition that can never hold gives no rows without reading the tables.
 */
public class LocalQueryExecutor implements Result {
    private final HttpConnection connection;
    private final QueryBuilder query;
    private final Result source;
    private final QueryEvaluator.TableReader reader;
    private EvalContext context;
    private boolean autoClose = true;
    private ResultListener listener;
    private Result rows;
    private boolean contradictory;
    private BaseTableResolver resolver;
    private QueryOptions options;
    private boolean optimized = true;

    /** The query over the rows of a source result, which holds the rows of its one table. */
    public LocalQueryExecutor(HttpConnection connection, QueryBuilder query, Result source) {
        this.connection = connection;
        this.query = query;
        this.source = source;
        this.reader = null;
    }

    /** The query (its text, a SELECT statement) over the rows of a source result. */
    public LocalQueryExecutor(HttpConnection connection, String queryText, Result source) throws Exception {
        this(connection, SqlStatement.parse(queryText).getSelect(), source);
        if (query == null) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Only a query can be run here.");
        }
    }

    /** The query over the tables the reader reads. */
    public LocalQueryExecutor(HttpConnection connection, QueryBuilder query, QueryEvaluator.TableReader reader) {
        this.connection = connection;
        this.query = query;
        this.source = null;
        this.reader = reader;
    }

    /** Sets the context functions are evaluated in; by default that of the connection. */
    public void setContext(EvalContext context) {
        this.context = context;
    }

    /** Whether the source result is closed once its rows are read (the default). */
    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    /**
     * Describes the columns of the result that come from the source by the columns the resolver
     * gives for them (by default the source's own).
     */
    public void setSchemaResolver(BaseTableResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * The options of the source ({@link QueryOption}). The query always runs in the driver, so
     * the source computes no function of it (as SourceResolvesFunctions=Disable asks).
     */
    public void setOptions(QueryOptions options) {
        this.options = options;
    }

    /**
     * Whether a WHERE condition that can never hold ends the query without reading the source
     * (the default); false runs the query as written.
     */
    public void setOptimized(boolean optimized) {
        this.optimized = optimized;
    }

    /** True when the WHERE condition can never hold, so no table was read. */
    public boolean isContradictory() {
        return contradictory;
    }

    /**
     * Runs the query.
     *
     * @throws Exception when a table cannot be read or the query fails (an unknown column or
     *     function, a wrong argument count, a bad conversion).
     */
    public void prepare() throws Exception {
        EvalContext ctx = context != null ? context
                : new EvalContext(connection != null && connection.isCaseSensitive(), connection != null ? connection.getFunctions() : FunctionRegistry.getDefault(), connection);
        QueryEvaluator.TableReader tables = reader != null ? reader : new SourceReader(source, autoClose);
        QueryEvaluator evaluator = new QueryEvaluator(query, tables, ctx, optimized);
        contradictory = evaluator.isContradictory();
        List<Object[]> out = evaluator.apply();
        Column[] columns = outputColumns(evaluator);
        Vector<Vector> data = new Vector<Vector>(out.size());
        for (Object[] row : out) {
            Vector<Object> v = new Vector<Object>(row.length);
            for (Object value : row) {
                v.add(value);
            }
            data.add(v);
        }
        rows = new ProtocolStep(connection, listener).withColumns(columns, data).build();
    }

    /**
     * The columns of the result: a column copied from a table is described as that table's column
     * (under its alias, if any); a computed one by the type of its values (text when none is
     * known).
     */
    private Column[] outputColumns(QueryEvaluator evaluator) throws Exception {
        String[] names = evaluator.getColumnNames();
        int[] types = evaluator.getColumnTypes();
        Column[] columns = new Column[names.length];
        TableRef table = query.getTable();
        String tableName = table == null ? null : table.getName();
        for (int i = 0; i < names.length; i++) {
            Object meta = evaluator.getColumnSource(i);
            Column from = meta instanceof Column ? (Column) meta : null;
            if (from != null && resolver != null) {
                Column resolved = resolver.resolve(table, new ColumnRef(from.getName()));
                if (resolved != null) {
                    from = resolved;
                }
            }
            int type = types[i] == Types.OTHER || types[i] == Types.NULL ? Types.VARCHAR : types[i];
            if (from != null && from.getDataType() == type) {
                columns[i] = ColumnDefinition.copyAt(i, from.getTableName(), from.getTableAlias(), from.getName(),
                                                     names[i].equals(from.getName()) ? null : names[i], from);
            } else {
                TypeMapper.Sizes sizes;
                try {
                    sizes = connection.getTypeMapper().mapType(type, null, null, null, false);
                } catch (Exception ex) {
                    sizes = new TypeMapper.Sizes(BaseMetadataProvider.DEFAULT_SIZE, 0, 0);
                }
                columns[i] = new ColumnDefinition(i, connection == null ? null : connection.getDefaultCatalog(),
                                                  connection == null ? null : connection.getDefaultSchema(),
                                                  tableName, names[i], type, type, sizes.columnSize,
                                                  sizes.decimalDigits, sizes.radix, false, false, false, true, true,
                                                  false, false, null, null, null);
            }
        }
        return columns;
    }

    /** Reads the one table of a query from a source result. */
    private static final class SourceReader implements QueryEvaluator.TableReader {
        private final Result source;
        private final boolean close;

        SourceReader(Result source, boolean close) {
            this.source = source;
            this.close = close;
        }

        @Override
        public QueryEvaluator.Rows read(TableRef table) throws Exception {
            return readResult(source, close, true);
        }

        @Override
        public QueryEvaluator.Rows describe(TableRef table) throws Exception {
            return readResult(source, close, false);
        }
    }

    /** The views being read on this thread, to refuse a view that reads itself. */
    private static final ThreadLocal<java.util.Set<String>> VIEWS_READING = ThreadLocal.withInitial(java.util.HashSet::new);

    /**
     * The columns and rows of a local view: its query run over the tables the reader reads.
     *
     * @throws Exception when the query fails or reads the view itself.
     */
    static QueryEvaluator.Rows viewRows(HttpConnection connection, String name, String query, QueryEvaluator.TableReader reader) throws Exception {
        java.util.Set<String> reading = VIEWS_READING.get();
        String key = name.toLowerCase();
        if (!reading.add(key)) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The local view [{0}] reads itself.", name);
        }
        try {
            QueryBuilder select = SqlStatement.parse(query).getSelect();
            if (select == null) {
                throw ExceptionHelper.create(ErrorCategory.SQL, "The local view [{0}] does not hold a query.", name);
            }
            LocalQueryExecutor executor = new LocalQueryExecutor(connection, select, reader);
            executor.prepare();
            return readResult(executor, true, true);
        } finally {
            reading.remove(key);
        }
    }

    /**
     * True when the query reads one named table and nothing else (no join, derived table or
     * subquery), so the table's script may see the whole statement.
     */
    public static boolean isSingleTable(QueryBuilder query) {
        TableRef t = query.getTable();
        if (t == null || query.getTables().size() != 1 || t.hasJoin() || t.getSubquery() != null || t.getNested() != null) {
            return false;
        }
        final boolean[] sub = new boolean[1];
        try {
            ScriptVisitor finder = new ScriptVisitor() {
                @Override
                public void visitQuery(ClauseBase q) {
                    if (q != query) {
                        sub[0] = true;
                    }
                }
            };
            query.process(finder);
        } catch (Exception e) {
            return false;
        }
        return !sub[0];
    }

    /**
     * The columns and (when asked) rows of a result; the result is closed afterwards when close
     * is set.
     */
    static QueryEvaluator.Rows readResult(Result result, boolean close, boolean withRows) throws Exception {
        if (result == null) {
            return new QueryEvaluator.Rows(new String[0], new int[0], null);
        }
        try {
            Column[] columns = result.getColumns() == null ? new Column[0] : result.getColumns();
            String[] names = new String[columns.length];
            int[] types = new int[columns.length];
            for (int c = 0; c < columns.length; c++) {
                names[c] = columns[c].getName();
                types[c] = columns[c].getDataType();
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            while (withRows && result.next()) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < row.length; c++) {
                    row[c] = result.getValue(c);
                }
                rows.add(row);
            }
            return new QueryEvaluator.Rows(names, types, rows, columns);
        } finally {
            if (close) {
                result.close();
            }
        }
    }

    private Result rows() throws Exception {
        if (rows == null) {
            prepare();
        }
        return rows;
    }

    @Override
    public boolean next() throws Exception {
        return rows().next();
    }

    @Override
    public Column[] getColumns() throws Exception {
        return rows().getColumns();
    }

    @Override
    public Object getValue(int column) throws Exception {
        return rows().getValue(column);
    }

    @Override
    public Object getValue(int column, int sqlType) throws Exception {
        return rows().getValue(column, sqlType);
    }

    @Override
    public int getRowCount() throws Exception {
        return rows().getRowCount();
    }

    @Override
    public int getIndex() throws Exception {
        return rows().getIndex();
    }

    @Override
    public void setListener(ResultListener listener) {
        this.listener = listener;
        if (rows != null) {
            rows.setListener(listener);
        }
    }

    @Override
    public void close() throws Exception {
        if (rows != null) {
            rows.close();
        }
    }
}
