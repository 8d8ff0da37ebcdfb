package NorvaNo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies a parsed SELECT to rows held in memory: the FROM clause (tables, derived tables,
 * INNER, LEFT, RIGHT, FULL and CROSS joins, comma lists), WHERE (with subqueries: IN (SELECT ...),
 * EXISTS, scalar subqueries, correlated or not), GROUP BY with the aggregates COUNT, SUM, AVG,
 * MIN, MAX, VAR, VARP, STDEV, STDEVP and MEDIAN, HAVING, the select list (with * and t.*),
 * DISTINCT, ORDER BY (by expression, select-list alias or position), OFFSET and LIMIT.
 *
 * <p>Over the rows of one table:
 * <pre>
 *   QueryEvaluator ev = new QueryEvaluator(stmt.getSelect(), names, sqlTypes);
 *   List&lt;Object[]&gt; rows = ev.apply(sourceRows.iterator());
 *   String[] outNames = ev.getColumnNames();
 * </pre>
 * Over the tables a {@link TableReader} reads (joins, derived tables, subqueries):
 * <pre>
 *   QueryEvaluator ev = new QueryEvaluator(stmt.getSelect(), reader, context);
 *   List&lt;Object[]&gt; rows = ev.apply();
 * </pre>
 * A WHERE condition that can never hold ({@link ContradictionChecker}) gives no rows, and the
 * tables' rows are then not read (only their columns are described).
 *
 * <p>The source rows are arrays in the order of the given column names; values are plain Java
 * values (null for NULL), typed by the given java.sql.Types types (Types.OTHER to type each
 * value by its class). Parameters of the statement must have their values before evaluation. The
 * query's nodes are bound to this evaluator, so one query is evaluated by one evaluator at a time.
 */
public final class QueryEvaluator {

    /** Reads the tables a query names. */
    public interface TableReader {
        /** The columns and rows of a table of the FROM clause. */
        Rows read(TableRef table) throws Exception;

        /** The columns of a table, without reading its rows; by default the rows are read too. */
        default Rows describe(TableRef table) throws Exception {
            // Readers that cannot describe a table without reading it still work, but they pay for
            // reading its rows.
            return read(table);
        }
    }

    /**
     * The columns (names and java.sql.Types types) and rows of a table, and optionally what
     * describes each column (for example its {@link Column}), which result columns copied from it
     * report through {@link QueryEvaluator#getColumnSource(int)}.
     */
    public static final class Rows {
        public final String[] names;
        public final int[] types;
        public final List<Object[]> rows;
        public final Object[] columns;

        public Rows(String[] names, int[] types, List<Object[]> rows) {
            this(names, types, rows, null);
        }

        public Rows(String[] names, int[] types, List<Object[]> rows, Object[] columns) {
            this.names = names;
            // Missing types become Types.OTHER and missing column descriptions become nulls, both
            // sized by names; a null list of rows becomes an empty one.
            this.types = types == null ? filled(names.length, Types.OTHER) : types;
            this.rows = rows == null ? new ArrayList<Object[]>() : rows;
            this.columns = columns == null ? new Object[names.length] : columns;
        }

        private static int[] filled(int n, int v) {
            int[] a = new int[n];
            Arrays.fill(a, v);
            return a;
        }
    }

    private final QueryBuilder query;
    private final String[] sourceTables;
    /** What describes each source column, where known. */
    private final Object[] sourceColumns;
    private final String[] sourceNames;
    private final int[] sourceTypes;
    private final RowBinding binding;
    private final EvalContext context;
    private final ValueComparator comparator;
    private final TableReader reader;
    /** The query this one is a subquery of, or null. */
    private final QueryEvaluator outer;
    /** The rows of the FROM clause, when this evaluator read them itself. */
    private List<Object[]> fromRows;
    /** True when the query reads columns of an outer query (a correlated subquery). */
    private boolean correlated;
    /** The result of an uncorrelated subquery, once computed. */
    private List<Object[]> cached;
    /** True when the WHERE condition can never hold. */
    private boolean contradictory;
    /** False when a WHERE that can never hold is not looked for (see the constructors). */
    private boolean optimized = true;

    /** One output column: the source column it copies (or -1) or the expression it computes. */
    private static final class Output {
        String name;
        int sqlType;
        int sourceIndex = -1;
        AbstractQueryNode expression;
    }

    private final List<Output> outputs = new ArrayList<Output>();
    private final List<FunctionCall> aggregates = new ArrayList<FunctionCall>();
    private final List<FunctionCall> windows = new ArrayList<FunctionCall>();
    /** For each ORDER BY item: the output column it names, or -1 to evaluate its expression. */
    private int[] orderOutput;

    /**
     * Prepares the evaluation of the query over rows with the given columns; text compares
     * case-insensitively in functions that care.
     *
     * @throws Exception when the query names a column the rows do not have, uses an aggregate in
     *     WHERE, or holds a part that cannot be evaluated here (a join or a subquery reading a
     *     table).
     */
    public QueryEvaluator(QueryBuilder query, String[] columnNames, int[] sqlTypes) throws Exception {
        this(query, columnNames, sqlTypes, EvalContext.getDefault());
    }

    /** As above, with the given evaluation context. */
    public QueryEvaluator(QueryBuilder query, String[] columnNames, int[] sqlTypes, EvalContext context) throws Exception {
        this.query = query;
        this.sourceNames = columnNames;
        this.sourceTypes = sqlTypes;
        this.context = context == null ? EvalContext.getDefault() : context;
        this.comparator = new ValueComparator(true);
        this.reader = null;
        this.outer = null;
        TableRef main = query.getTable();
        // Only a single table without joins, derived or nested tables and comma lists fits the
        // rows handed to apply(Iterator).
        if (main != null && (main.hasJoin() || main.getSubquery() != null || main.getNested() != null
                || query.getTables().size() > 1)) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Joins and derived tables cannot be evaluated over the rows of one table.");
        }
        String qualifier = main == null ? null : (main.hasAlias() ? main.getAlias() : main.getName());
        this.sourceColumns = new Object[columnNames.length];
        this.sourceTables = new String[columnNames.length];
        // Every column gets the table's alias or name as qualifier, so both t.col and col resolve.
        Arrays.fill(sourceTables, qualifier);
        this.binding = new RowBinding(sourceTables, columnNames, sqlTypes);
        // This constructor always looks for a WHERE that can never hold; there is no switch to
        // turn that off.
        this.contradictory = query.getWhere() != null && new ContradictionChecker().isContradictory(query.getWhere());
        prepare();
    }

    /**
     * Prepares the evaluation of the query over the tables of its FROM clause, read (or, when the
     * WHERE condition can never hold, only described) with the reader.
     *
     * @throws Exception when a table cannot be read, or as for the other constructors.
     */
    public QueryEvaluator(QueryBuilder query, TableReader reader, EvalContext context) throws Exception {
        this(query, reader, context, null, false, true);
    }

    /**
     * As above; with optimized false a WHERE condition that can never hold is not looked for, so
     * the tables are read and the query runs as written.
     */
    public QueryEvaluator(QueryBuilder query, TableReader reader, EvalContext context, boolean optimized) throws Exception {
        this(query, reader, context, null, false, optimized);
    }

    /**
     * @param noRows true when the query is part of one that gives no rows: its tables are only
     *     described
     */
    private QueryEvaluator(QueryBuilder query, TableReader reader, EvalContext context, QueryEvaluator outer, boolean noRows, boolean optimized) throws Exception {
        this.query = query;
        this.context = context == null ? EvalContext.getDefault() : context;
        this.comparator = new ValueComparator(true);
        this.reader = reader;
        this.outer = outer;
        this.optimized = optimized;
        // noRows wins over optimized: a derived table of a query that gives no rows only describes
        // its tables, whatever the flag.
        this.contradictory = noRows || (optimized && query.getWhere() != null && new ContradictionChecker().isContradictory(query.getWhere()));
        Relation from = fromClause();
        this.sourceTables = from.tables.toArray(new String[0]);
        this.sourceColumns = from.columns.toArray();
        this.sourceNames = from.names.toArray(new String[0]);
        this.sourceTypes = new int[from.types.size()];
        for (int i = 0; i < sourceTypes.length; i++) {
            sourceTypes[i] = from.types.get(i);
        }
        this.fromRows = from.rows;
        // The binding must exist before prepare(), because subqueries bound there resolve outer
        // columns through this evaluator's binding.
        this.binding = new RowBinding(sourceTables, sourceNames, sourceTypes);
        prepare();
    }

    /** True when the WHERE condition can never hold, so the query gives no rows. */
    public boolean isContradictory() {
        return contradictory;
    }

    // ------------------------------------------------------------------ FROM

    /** Columns (with the qualifier of their table) and rows of a FROM clause or a part of it. */
    private static final class Relation {
        final List<String> tables = new ArrayList<String>();
        final List<String> names = new ArrayList<String>();
        final List<Integer> types = new ArrayList<Integer>();
        final List<Object> columns = new ArrayList<Object>();
        List<Object[]> rows = new ArrayList<Object[]>();

        int width() {
            return names.size();
        }

        void addColumns(Relation other) {
            tables.addAll(other.tables);
            names.addAll(other.names);
            types.addAll(other.types);
            columns.addAll(other.columns);
        }
    }

    private Relation fromClause() throws Exception {
        List<TableRef> tables = query.getTables();
        if (tables.isEmpty()) {
            // Without FROM there is one row with no columns, so SELECT 1 gives one row.
            Relation none = new Relation();
            none.rows.add(new Object[0]);
            return none;
        }
        if (reader == null) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Subqueries cannot be evaluated here.");
        }
        Relation result = null;
        for (TableRef t : tables) {
            Relation r = fromItem(t);
            // A comma list is a cross join, taken left to right.
            result = result == null ? r : join(result, r, JoinClause.Type.CROSS, null);
        }
        return result;
    }

    /** A table with its chain of joins. */
    private Relation fromItem(TableRef t) throws Exception {
        Relation left = primary(t);
        TableRef current = t;
        while (current.getJoin() != null) {
            JoinClause j = current.getJoin();
            left = join(left, primary(j.getTable()), j.getType(), j.getCondition());
            current = j.getTable();
        }
        return left;
    }

    /** A named table, a derived table or a parenthesized table reference, without its joins. */
    private Relation primary(TableRef t) throws Exception {
        Relation r = new Relation();
        if (t.getNested() != null) {
            // A parenthesized reference brings its own joins; the Relation made above goes unused.
            return fromItem(t.getNested());
        }
        String qualifier = t.hasAlias() ? t.getAlias() : t.getName();
        if (t.getSubquery() != null) {
            // A derived table of a query that gives no rows inherits that, so its own tables are
            // only described.
            QueryEvaluator sub = new QueryEvaluator(t.getSubquery(), reader, context, null, contradictory, optimized);
            List<Object[]> rows = contradictory ? new ArrayList<Object[]>() : sub.apply();
            String[] names = sub.getColumnNames();
            int[] types = sub.getColumnTypes();
            for (int i = 0; i < names.length; i++) {
                r.tables.add(qualifier);
                r.names.add(names[i]);
                r.types.add(types[i]);
                r.columns.add(sub.getColumnSource(i));
            }
            r.rows = rows;
            return r;
        }
        Rows rows = contradictory ? reader.describe(t) : reader.read(t);
        for (int i = 0; i < rows.names.length; i++) {
            r.tables.add(qualifier);
            r.names.add(rows.names[i]);
            r.types.add(rows.types[i]);
            r.columns.add(rows.columns[i]);
        }
        if (!contradictory) {
            for (Object[] row : rows.rows) {
                // Each source row is cut or padded with nulls to the described width, so column
                // positions stay aligned across tables.
                r.rows.add(row.length == rows.names.length ? row : Arrays.copyOf(row, rows.names.length));
            }
        }
        return r;
    }

    /** The rows of left joined with right: every pair the ON condition holds for, plus the outer rows. */
    private Relation join(Relation left, Relation right, JoinClause.Type type, SqlCondition on) throws Exception {
        Relation out = new Relation();
        out.addColumns(left);
        out.addColumns(right);
        // ON sees the columns of both sides. A column that neither side has binds to an outer
        // query (see bindAll).
        RowBinding joined = new RowBinding(out.tables.toArray(new String[0]), out.names.toArray(new String[0]), toArray(out.types));
        if (on != null) {
            bindAll(on, joined);
        }
        // This records the right rows that any left row matched. For RIGHT and FULL joins the
        // unmatched right rows are added after all left rows, so they come last.
        boolean[] rightMatched = new boolean[right.rows.size()];
        for (Object[] l : left.rows) {
            boolean matched = false;
            for (int i = 0; i < right.rows.size(); i++) {
                Object[] row = concat(l, left.width(), right.rows.get(i), right.width());
                if (on != null) {
                    joined.setRow(row);
                    // A pair is kept only when ON gives TRUE; NULL counts as no match.
                    if (!isTrue(Filter.evaluate(on, true))) {
                        continue;
                    }
                }
                matched = true;
                rightMatched[i] = true;
                out.rows.add(row);
            }
            if (!matched && (type == JoinClause.Type.LEFT || type == JoinClause.Type.FULL)) {
                out.rows.add(concat(l, left.width(), null, right.width()));
            }
        }
        if (type == JoinClause.Type.RIGHT || type == JoinClause.Type.FULL) {
            for (int i = 0; i < right.rows.size(); i++) {
                if (!rightMatched[i]) {
                    out.rows.add(concat(null, left.width(), right.rows.get(i), right.width()));
                }
            }
        }
        return out;
    }

    private static Object[] concat(Object[] a, int aWidth, Object[] b, int bWidth) {
        Object[] row = new Object[aWidth + bWidth];
        if (a != null) {
            // Short rows leave nulls at the end, and long rows are cut to the width.
            System.arraycopy(a, 0, row, 0, Math.min(aWidth, a.length));
        }
        if (b != null) {
            System.arraycopy(b, 0, row, aWidth, Math.min(bWidth, b.length));
        }
        return row;
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    // ------------------------------------------------------------------ preparing

    private void prepare() throws Exception {
        for (ColumnRef c : query.getColumns()) {
            if (c instanceof Wildcard) {
                String t = c.getTable();
                boolean any = false;
                for (int i = 0; i < sourceNames.length; i++) {
                    // With no qualifier, * takes every column. A qualifier matches on its last
                    // dotted part, so s.t.* and t.* select the same columns.
                    if (t != null && !matchesQualifier(t, sourceTables[i])) {
                        continue;
                    }
                    any = true;
                    Output o = new Output();
                    o.name = sourceNames[i];
                    o.sqlType = sourceTypes == null ? Types.OTHER : sourceTypes[i];
                    o.sourceIndex = i;
                    outputs.add(o);
                }
                // An error is raised only when the qualifier names no table at all; a known table
                // with no columns adds nothing.
                if (t != null && !any && !hasTable(t)) {
                    throw ExceptionHelper.create(ErrorCategory.SQL, "The table [{0}] is not in the FROM clause.", t);
                }
                continue;
            }
            bindAll(c);
            Output o = new Output();
            o.name = c.getDisplayName();
            if (c.getExpression() == null) {
                o.sourceIndex = columnIndex(c);
                o.sqlType = sourceTypes == null ? Types.OTHER : sourceTypes[o.sourceIndex];
            } else {
                o.expression = c.getExpression();
                o.sqlType = staticType(o.expression);
            }
            outputs.add(o);
        }
        if (query.getWhere() != null) {
            if (ParserUtils.containsAggregate(query.getWhere())) {
                throw ExceptionHelper.create(ErrorCategory.SQL, "An aggregate may not appear in the WHERE clause.");
            }
            bindAll(query.getWhere());
        }
        for (AbstractQueryNode g : query.getGroupBy()) {
            bindAll(g);
        }
        if (query.getHaving() != null) {
            // Aliases must be resolved before binding, or an alias would fail as an unknown
            // column.
            resolveAliases(query.getHaving());
            bindAll(query.getHaving());
        }
        orderOutput = new int[query.getOrderBy().size()];
        for (int i = 0; i < orderOutput.length; i++) {
            AbstractQueryNode e = query.getOrderBy().get(i).getExpression();
            // This runs before the aggregates are collected, so only ORDER BY items that name no
            // output column are scanned for aggregates.
            orderOutput[i] = orderByOutput(e);
            if (orderOutput[i] < 0) {
                bindAll(e);
            }
        }
        for (AbstractQueryNode n : allExpressions()) {
            collectAggregates(n);
        }
        // Aggregates are set once per group and windows once per row, so the two cannot be mixed
        // in one query.
        if (!windows.isEmpty() && query.isAggregateQuery()) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Window functions cannot be used with GROUP BY or aggregates.");
        }
        if (query.getWhere() != null && containsWindow(query.getWhere())) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Window functions may not appear in the WHERE clause.");
        }
    }

    private static boolean containsWindow(AbstractQueryNode node) {
        if (node instanceof FunctionCall && ((FunctionCall) node).isWindow()) {
            return true;
        }
        for (AbstractQueryNode child : ParserUtils.childrenOf(node)) {
            if (containsWindow(child)) {
                return true;
            }
        }
        return false;
    }

    private List<AbstractQueryNode> allExpressions() {
        List<AbstractQueryNode> all = new ArrayList<AbstractQueryNode>();
        for (Output o : outputs) {
            if (o.expression != null) {
                all.add(o.expression);
            }
        }
        if (query.getHaving() != null) {
            all.add(query.getHaving());
        }
        for (int i = 0; i < orderOutput.length; i++) {
            if (orderOutput[i] < 0) {
                all.add(query.getOrderBy().get(i).getExpression());
            }
        }
        return all;
    }

    private static boolean matchesQualifier(String qualifier, String table) {
        String q = qualifier;
        int dot = q.lastIndexOf('.');
        if (dot >= 0) {
            q = q.substring(dot + 1);
        }
        // A column without a qualifier matches any qualifier.
        return table == null || q.equalsIgnoreCase(table);
    }

    /** True when a table of the FROM clause has the name or alias. */
    private boolean hasTable(String qualifier) {
        for (TableRef t : ParserUtils.allTables(query)) {
            if (matchesQualifier(qualifier, t.getAlias()) && t.getAlias() != null
                    || matchesQualifier(qualifier, t.getName()) && t.getName() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets HAVING name select-list aliases (HAVING cnt > 1): a plain column that the rows do not
     * have but an alias names gets the aliased expression.
     */
    private void resolveAliases(AbstractQueryNode node) {
        if (node instanceof ColumnRef && !(node instanceof Wildcard) && ((ColumnRef) node).getExpression() == null) {
            ColumnRef c = (ColumnRef) node;
            // Only an unqualified name that the rows lack is taken as an alias; a source column of
            // that name wins.
            if (c.getTable() == null && binding.find(null, c.getName()) < 0) {
                for (ColumnRef item : query.getColumns()) {
                    if (item.hasAlias() && item.getAlias().equalsIgnoreCase(c.getName()) && item.getExpression() != null) {
                        // The alias gets a clone, so the HAVING copy is a separate node, collected
                        // and given its aggregate value on its own.
                        c.setExpression((AbstractQueryNode) item.getExpression().clone());
                        return;
                    }
                }
            }
            return;
        }
        for (AbstractQueryNode child : ParserUtils.childrenOf(node)) {
            resolveAliases(child);
        }
    }

    /** ORDER BY n (1-based position) or the alias of an output column; -1 otherwise. */
    private int orderByOutput(AbstractQueryNode e) throws Exception {
        // A value that is a number is a 1-based position: ORDER BY 2 sorts by the second output
        // column, and 0 or a position past the last column fails.
        if (e instanceof ColumnReference && e.isValid()) {
            Object v = ValueMath.toJava(e.getDataType());
            if (v instanceof Number) {
                int n = ((Number) v).intValue();
                if (n < 1 || n > outputs.size()) {
                    throw ExceptionHelper.create(ErrorCategory.SQL, "The ORDER BY position [{0}] is out of range.", n);
                }
                return n - 1;
            }
        }
        if (e instanceof ColumnRef && !(e instanceof Wildcard) && ((ColumnRef) e).getExpression() == null
                && ((ColumnRef) e).getTable() == null) {
            String name = ((ColumnRef) e).getName();
            for (int i = 0; i < query.getColumns().size(); i++) {
                ColumnRef c = query.getColumns().get(i);
                // An alias is looked at before output names, and its index counts the columns each
                // wildcard expands to.
                if (c.hasAlias() && c.getAlias().equalsIgnoreCase(name)) {
                    return outputIndexOf(c);
                }
            }
            // An output name is used only when no source column has that name; otherwise the
            // source column is bound and evaluated.
            if (binding.find(null, name) < 0) {
                for (int i = 0; i < outputs.size(); i++) {
                    if (name.equalsIgnoreCase(outputs.get(i).name)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private int outputIndexOf(ColumnRef item) {
        int index = 0;
        for (ColumnRef c : query.getColumns()) {
            if (c == item) {
                return index;
            }
            // A wildcard spans several outputs. For SELECT *, x AS y over three columns, y is
            // output 3, counting from 0.
            index += c instanceof Wildcard ? wildcardWidth(c) : 1;
        }
        return -1;
    }

    /** The number of output columns a wildcard of the select list gives. */
    private int wildcardWidth(ColumnRef c) {
        String t = c.getTable();
        int n = 0;
        for (int i = 0; i < sourceNames.length; i++) {
            if (t == null || matchesQualifier(t, sourceTables[i])) {
                n++;
            }
        }
        return n;
    }

    private int columnIndex(ColumnRef c) throws Exception {
        return columnIndex(c, binding);
    }

    private static int columnIndex(ColumnRef c, RowBinding scope) throws Exception {
        int i;
        try {
            i = scope.find(c.getTable(), c.getName());
        } catch (RuntimeException e) {
            // Runtime exceptions from find carry the SQL error, which is rethrown as such.
            throw unwrap(e);
        }
        if (i < 0) {
            String full = c.getTable() == null ? c.getName() : c.getTable() + "." + c.getName();
            throw ExceptionHelper.create(ErrorCategory.SQL, "Invalid column name [{0}].", full);
        }
        return i;
    }

    /** Binds every column below the node to the evaluator's rows and function calls to the context. */
    private void bindAll(AbstractQueryNode node) throws Exception {
        bindAll(node, binding);
    }

    /**
     * Binds every column below the node to the given rows (else to the rows of an outer query,
     * which makes this query a correlated subquery), function calls to the context, and
     * subqueries to evaluators of their own.
     */
    private void bindAll(AbstractQueryNode node, RowBinding scope) throws Exception {
        if (node == null) {
            return;
        }
        if (node instanceof QueryBuilder) {
            bindSubquery((QueryBuilder) node);
            return;
        }
        if (node instanceof ClauseBase) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Subqueries cannot be evaluated here.");
        }
        if (node instanceof Wildcard) {
            return;
        }
        if (node instanceof ColumnRef && ((ColumnRef) node).getExpression() == null) {
            ColumnRef c = (ColumnRef) node;
            int i;
            try {
                i = scope.find(c.getTable(), c.getName());
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
            if (i >= 0) {
                c.bind(scope, i);
                return;
            }
            // The nearest outer query that has the column wins. Every evaluator between this one
            // and that query is marked correlated, so none of them reuses a cached result.
            for (QueryEvaluator o = outer; o != null; o = o.outer) {
                int j;
                try {
                    j = o.binding.find(c.getTable(), c.getName());
                } catch (RuntimeException e) {
                    throw unwrap(e);
                }
                if (j >= 0) {
                    c.bind(o.binding, j);
                    for (QueryEvaluator e = this; e != o; e = e.outer) {
                        e.correlated = true;
                    }
                    return;
                }
            }
            // This call only raises the invalid-column error, since no scope has the column.
            columnIndex(c, scope);
            return;
        }
        if (node instanceof FunctionCall) {
            ((FunctionCall) node).setContext(context);
            checkCall((FunctionCall) node);
        }
        for (AbstractQueryNode child : ParserUtils.childrenOf(node)) {
            bindAll(child, scope);
        }
    }

    /** Attaches a subquery of an expression to an evaluator of its own. */
    private void bindSubquery(QueryBuilder sub) throws Exception {
        // A subquery without FROM can still run without a reader; one that reads a table cannot.
        if (reader == null && !sub.getTables().isEmpty()) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Subqueries cannot be evaluated over the rows of one table.");
        }
        // The inner evaluator binds its columns in its constructor, so outer columns are resolved
        // now, against this evaluator's binding.
        final QueryEvaluator inner = new QueryEvaluator(sub, reader, context, this, false, optimized);
        sub.setRowSupplier(new QueryBuilder.RowSupplier() {
            @Override
            public List<Object[]> getRows() throws Exception {
                return inner.rowsForOuter();
            }
        });
    }

    /** The rows of a subquery for the current row of the outer query; computed once when uncorrelated. */
    private List<Object[]> rowsForOuter() throws Exception {
        // An uncorrelated subquery runs once, and every outer row reuses its rows.
        if (!correlated && cached != null) {
            return cached;
        }
        List<Object[]> rows = apply();
        if (!correlated) {
            cached = rows;
        }
        return rows;
    }

    /**
     * Checks a call before any row is read: the function must be known and take as many
     * arguments as the call passes.
     *
     * @throws Exception naming the function otherwise.
     */
    private void checkCall(FunctionCall call) throws Exception {
        String name = call.getName();
        int n = call.getArguments().size();
        if (call.isWindow()) {
            int min;
            int max;
            switch (name.toUpperCase()) {
                case "ROW_NUMBER":
                case "RANK":
                case "DENSE_RANK":
                    min = 0;
                    max = 0;
                    break;
                case "LAG":
                case "LEAD":
                    min = 1;
                    max = 3;
                    break;
                case "NTILE":
                case "FIRST_VALUE":
                case "LAST_VALUE":
                    min = 1;
                    max = 1;
                    break;
                default:
                    if (!FunctionCall.isAggregateName(name)) {
                        throw ExceptionHelper.create(ErrorCategory.SQL, "The function [{0}] is not a window function.", name);
                    }
                    min = 1;
                    max = 1;
            }
            if (n < min || n > max) {
                if (min == max) {
                    throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} takes {1} argument(s).", name.toUpperCase(), min);
                }
                throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} takes {1} to {2} arguments.", name.toUpperCase(), min, max);
            }
            return;
        }
        if (call.isAggregate()) {
            if (n != 1) {
                throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} takes {1} argument(s).", name.toUpperCase(), 1);
            }
            return;
        }
        // CAST and EXISTS are not looked up among the context's functions.
        if ("CAST".equalsIgnoreCase(name) || call.isExists()) {
            return;
        }
        SqlFunction f = context.getFunctions().find(name);
        if (f == null) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The function [{0}] is not supported.", name);
        }
        f.checkArgumentCount(n);
    }

    private void collectAggregates(AbstractQueryNode node) {
        if (node == null) {
            return;
        }
        if (node instanceof FunctionCall && ((FunctionCall) node).isAggregate()) {
            aggregates.add((FunctionCall) node);
            return;
        }
        if (node instanceof FunctionCall && ((FunctionCall) node).isWindow()) {
            windows.add((FunctionCall) node);
            return;
        }
        for (AbstractQueryNode child : ParserUtils.childrenOf(node)) {
            collectAggregates(child);
        }
    }

    private int staticType(AbstractQueryNode e) {
        if (e instanceof FunctionCall && ((FunctionCall) e).isAggregate()) {
            String n = e.getName();
            if (n.equalsIgnoreCase("COUNT")) {
                return Types.INTEGER;
            }
            AbstractQueryNode arg = ((FunctionCall) e).getArguments().isEmpty() ? null : ((FunctionCall) e).getArguments().get(0);
            // MIN and MAX of a bound column keep that column's type; other arguments stay
            // Types.OTHER until inferTypes.
            if ((n.equalsIgnoreCase("MIN") || n.equalsIgnoreCase("MAX")) && arg instanceof ColumnRef
                    && ((ColumnRef) arg).isBound()) {
                return sourceTypeOf((ColumnRef) arg);
            }
            if (n.equalsIgnoreCase("AVG")) {
                return Types.DECIMAL;
            }
            if (n.toUpperCase().startsWith("VAR") || n.toUpperCase().startsWith("STDEV")) {
                return Types.DOUBLE;
            }
        }
        if (e instanceof FunctionCall && !((FunctionCall) e).isAggregate()) {
            SqlFunction f = context.getFunctions().find(e.getName());
            if (f != null && f.getSqlType() != -99) {
                return f.getSqlType();
            }
        }
        if (e instanceof ColumnRef && ((ColumnRef) e).getExpression() == null && ((ColumnRef) e).isBound()) {
            return sourceTypeOf((ColumnRef) e);
        }
        if (e instanceof SqlCondition) {
            return Types.BOOLEAN;
        }
        return Types.OTHER;
    }

    private int sourceTypeOf(ColumnRef c) {
        int i = binding.find(c.getTable(), c.getName());
        return i < 0 || sourceTypes == null ? Types.OTHER : sourceTypes[i];
    }

    /** The names of the result columns. */
    public String[] getColumnNames() {
        String[] names = new String[outputs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = outputs.get(i).name;
        }
        return names;
    }

    /**
     * What describes the source column a result column copies (as the {@link Rows} of its table
     * gave it), or null for a computed column or when nothing was given.
     */
    public Object getColumnSource(int output) {
        int i = outputs.get(output).sourceIndex;
        return i < 0 ? null : sourceColumns[i];
    }

    /**
     * The java.sql.Types types of the result columns: the source column's type for copied
     * columns, otherwise the type of the values computed (Types.OTHER before
     * {@link #apply(Iterator)}, and when every value is null).
     */
    public int[] getColumnTypes() {
        int[] types = new int[outputs.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = outputs.get(i).sqlType;
        }
        return types;
    }

    /**
     * True when the row satisfies the WHERE condition (a query without WHERE takes every row).
     *
     * @throws Exception when the condition cannot be evaluated.
     */
    public boolean matches(Object[] row) throws Exception {
        SqlCondition where = query.getWhere();
        if (where == null) {
            return true;
        }
        binding.setRow(row);
        try {
            // An error is raised when the condition cannot be evaluated here, instead of dropping
            // the row.
            if (!Filter.matches(where, true)) {
                throw ExceptionHelper.create(ErrorCategory.SQL, "The condition [{0}] cannot be evaluated.", where.toString());
            }
            // Only TRUE keeps a row; FALSE and NULL drop it.
            return isTrue(Filter.evaluate(where, true));
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
    }

    /**
     * The result of the query over the rows of its FROM clause, read when the evaluator was made
     * with a {@link TableReader}; no rows when the WHERE condition can never hold.
     *
     * @throws Exception as {@link #apply(Iterator)}.
     */
    public List<Object[]> apply() throws Exception {
        if (fromRows == null) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The rows of the query are not known; pass them to apply.");
        }
        return apply(fromRows.iterator());
    }

    /**
     * The result of the query over the rows: filtered, grouped, projected, made distinct,
     * ordered and cut to OFFSET and LIMIT.
     *
     * @throws Exception when an expression fails (a conversion, a division by zero, an unknown
     *     function).
     */
    public List<Object[]> apply(Iterator<Object[]> rows) throws Exception {
        try {
            List<Object[]> kept = new ArrayList<Object[]>();
            // When the WHERE can never hold, the iterator is not read at all.
            while (!contradictory && rows.hasNext()) {
                Object[] row = rows.next();
                if (matches(row)) {
                    kept.add(row);
                }
            }
            // Grouping (or projecting) comes before DISTINCT, then sorting, then OFFSET and LIMIT,
            // in that order.
            List<Object[][]> produced = query.isAggregateQuery() ? group(kept) : project(kept);
            if (query.isDistinct()) {
                produced = distinct(produced);
            }
            sort(produced);
            List<Object[]> out = new ArrayList<Object[]>();
            // A negative offset counts as 0. A negative limit means no limit, and 0 gives no rows.
            int offset = Math.max(query.getOffset(), 0);
            int limit = query.getLimit();
            for (int i = offset; i < produced.size() && (limit < 0 || out.size() < limit); i++) {
                // Only the output values are returned; the order keys are dropped here.
                out.add(produced.get(i)[0]);
            }
            // Types are inferred from the rows actually returned, after OFFSET and LIMIT.
            inferTypes(out);
            return out;
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
    }

    /** Each row as [output values, order keys]. */
    private List<Object[][]> project(List<Object[]> rows) {
        // Window values depend on the other rows of a partition, so all of them are computed
        // before any row is projected.
        TypedValue[][] windowValues = new TypedValue[windows.size()][];
        for (int w = 0; w < windows.size(); w++) {
            windowValues[w] = window(windows.get(w), rows);
        }
        List<Object[][]> out = new ArrayList<Object[][]>();
        for (int r = 0; r < rows.size(); r++) {
            for (int w = 0; w < windows.size(); w++) {
                // The window node returns this precomputed value when the output expressions
                // evaluate it for the row.
                windows.get(w).setAggregateValue(windowValues[w][r]);
            }
            binding.setRow(rows.get(r));
            Object[] values = outputValues();
            out.add(new Object[][] {values, orderKeys(values)});
        }
        // Cleared so the nodes keep no value from this evaluation.
        for (FunctionCall w : windows) {
            w.setAggregateValue(null);
        }
        return out;
    }

    /**
     * The value of a window function for each of the rows: the rows are split by the PARTITION BY
     * values and ordered by the ORDER BY of the window; each row's value is computed over its
     * partition (ROW_NUMBER, RANK, DENSE_RANK, NTILE, LAG, LEAD) or its frame (FIRST_VALUE,
     * LAST_VALUE and the aggregates).
     */
    private TypedValue[] window(FunctionCall call, List<Object[]> rows) {
        WindowSpec spec = call.getWindow();
        final List<OrderByItem> order = spec.getOrderBy();
        int n = rows.size();
        final Object[][] keys = new Object[n][];
        Map<List<Object>, List<Integer>> partitions = new LinkedHashMap<List<Object>, List<Integer>>();
        for (int i = 0; i < n; i++) {
            binding.setRow(rows.get(i));
            List<Object> part = new ArrayList<Object>();
            for (AbstractQueryNode p : spec.getPartitionBy()) {
                part.add(normalize(ValueMath.toJava(Filter.evaluate(p, true))));
            }
            keys[i] = new Object[order.size()];
            for (int k = 0; k < order.size(); k++) {
                keys[i][k] = ValueMath.toJava(Filter.evaluate(order.get(k).getExpression(), true));
            }
            // Partitions keep the order in which they are first seen. Keys are normalized, so 1
            // and 1.0 fall in the same partition.
            partitions.computeIfAbsent(part, x -> new ArrayList<Integer>()).add(i);
        }
        Comparator<Integer> byOrder = new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                for (int k = 0; k < order.size(); k++) {
                    Object x = keys[a][k];
                    Object y = keys[b][k];
                    if (x == null || y == null) {
                        if (x == y) {
                            continue;
                        }
                        // Nulls go first or last by isNullsFirst alone; DESC does not flip them.
                        return (x == null) == order.get(k).isNullsFirst() ? -1 : 1;
                    }
                    int c = comparator.compare(x, y);
                    if (c != 0) {
                        return order.get(k).isDescending() ? -c : c;
                    }
                }
                return 0;
            }
        };
        String name = call.getName().toUpperCase();
        TypedValue[] out = new TypedValue[n];
        for (List<Integer> part : partitions.values()) {
            // List.sort is stable, so tied rows keep their input order, and ROW_NUMBER among ties
            // follows that order.
            part.sort(byOrder);
            int size = part.size();
            int rank = 1;
            int dense = 0;
            for (int p = 0; p < size; p++) {
                int row = part.get(p);
                // Peers are rows equal on every window ORDER BY key. Keys 10, 10, 20 give RANK 1,
                // 1, 3 and DENSE_RANK 1, 1, 2. Without an ORDER BY every row is a peer and ranks
                // 1.
                boolean newPeerGroup = p == 0 || byOrder.compare(part.get(p - 1), row) != 0;
                if (newPeerGroup) {
                    rank = p + 1;
                    dense++;
                }
                binding.setRow(rows.get(row));
                switch (name) {
                    case "ROW_NUMBER":
                        out[row] = ValueMath.toTyped(p + 1);
                        break;
                    case "RANK":
                        out[row] = ValueMath.toTyped(rank);
                        break;
                    case "DENSE_RANK":
                        out[row] = ValueMath.toTyped(dense);
                        break;
                    case "NTILE": {
                        int buckets = intArgument(call, 0, 1);
                        // The bucket count is evaluated for each row, and a count of zero or less
                        // fails the whole query.
                        if (buckets <= 0) {
                            throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                                    "The number of groups of NTILE must be positive."));
                        }
                        int q = size / buckets;
                        int r = size % buckets;
                        // The first r buckets get q+1 rows and the rest get q. For 10 rows and 3
                        // buckets (q=3, r=1), positions 0-3 go to bucket 1, 4-6 to bucket 2 and
                        // 7-9 to bucket 3. With fewer rows than buckets each row gets its own
                        // bucket, 1 to size.
                        int bucket = p < r * (q + 1) ? p / (q + 1) + 1 : (q == 0 ? p + 1 : (p - r * (q + 1)) / q + r + 1);
                        out[row] = ValueMath.toTyped(bucket);
                        break;
                    }
                    case "LAG":
                    case "LEAD": {
                        // The offset defaults to 1 and is evaluated on the current row; a null
                        // offset also gives 1.
                        int offset = call.getArguments().size() > 1 ? intArgument(call, 1, 1) : 1;
                        int at = name.equals("LAG") ? p - offset : p + offset;
                        if (at >= 0 && at < size) {
                            // The binding moves to the other row; the next iteration sets it back
                            // to its own row.
                            binding.setRow(rows.get(part.get(at)));
                            out[row] = Filter.evaluate(call.getArguments().get(0), true);
                        } else {
                            // The default value is evaluated on the current row, and without a
                            // default the result is NULL.
                            out[row] = call.getArguments().size() > 2 ? Filter.evaluate(call.getArguments().get(2), true)
                                    : TypedValue.nullValue();
                        }
                        break;
                    }
                    default: {
                        int[] frame = frame(spec, part, p, byOrder);
                        List<Object[]> members = new ArrayList<Object[]>();
                        for (int f = frame[0]; f <= frame[1]; f++) {
                            members.add(rows.get(part.get(f)));
                        }
                        if (name.equals("FIRST_VALUE") || name.equals("LAST_VALUE")) {
                            // A frame can be empty when its start lies after its end; FIRST_VALUE
                            // and LAST_VALUE then give NULL.
                            if (members.isEmpty()) {
                                out[row] = TypedValue.nullValue();
                            } else {
                                binding.setRow(members.get(name.equals("FIRST_VALUE") ? 0 : members.size() - 1));
                                out[row] = Filter.evaluate(call.getArguments().get(0), true);
                            }
                        } else {
                            out[row] = aggregate(call, members);
                        }
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** The whole number an argument of a window function gives for the current row. */
    private static int intArgument(FunctionCall call, int index, int defaultValue) {
        java.math.BigDecimal d = ValueMath.toDecimal(ValueMath.toJava(Filter.evaluate(call.getArguments().get(index), true)));
        // A null value gives the default, and fractions are cut toward zero.
        return d == null ? defaultValue : d.intValue();
    }

    /** The first and last position (inclusive) of the frame of the row at position p of the ordered partition. */
    private int[] frame(WindowSpec spec, List<Integer> part, int p, Comparator<Integer> byOrder) {
        int size = part.size();
        int firstPeer = p;
        while (firstPeer > 0 && byOrder.compare(part.get(firstPeer - 1), part.get(p)) == 0) {
            firstPeer--;
        }
        int lastPeer = p;
        while (lastPeer < size - 1 && byOrder.compare(part.get(lastPeer + 1), part.get(p)) == 0) {
            lastPeer++;
        }
        if (!spec.isFramed()) {
            // Without a frame clause, a window without ORDER BY covers the whole partition. With
            // ORDER BY it runs from the start through the current row's last peer, so a running
            // SUM includes ties.
            return spec.getOrderBy().isEmpty() ? new int[] {0, size - 1} : new int[] {0, lastPeer};
        }
        // Under ROWS, CURRENT ROW is the row itself; otherwise it stretches to the row's peer
        // group. Numeric offsets always count rows from p.
        int lo = position(spec.getStart(), spec.getStartOffset(), p, size, spec.isRows() ? p : firstPeer);
        int hi = position(spec.getEnd(), spec.getEndOffset(), p, size, spec.isRows() ? p : lastPeer);
        // Bounds are clamped to the partition. A start past the end leaves an empty frame, and
        // aggregates then see no rows.
        return new int[] {Math.max(lo, 0), Math.min(hi, size - 1)};
    }

    private static int position(WindowFrameBound bound, AbstractQueryNode offset, int p, int size, int current) {
        switch (bound) {
            case UNBOUNDED_PRECEDING:
                return 0;
            case UNBOUNDED_FOLLOWING:
                return size - 1;
            case CURRENT_ROW:
                return current;
            default: {
                java.math.BigDecimal d = ValueMath.toDecimal(ValueMath.toJava(Filter.evaluate(offset, true)));
                if (d == null || d.signum() < 0) {
                    throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                            "The offset of a window frame must be a number of rows, zero or more."));
                }
                // 2 PRECEDING at position 5 is position 3; the result may fall outside the
                // partition and is clamped by frame().
                return bound == WindowFrameBound.PRECEDING ? p - d.intValue() : p + d.intValue();
            }
        }
    }

    private List<Object[][]> group(List<Object[]> rows) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<List<Object>, List<Object[]>>();
        for (Object[] row : rows) {
            binding.setRow(row);
            List<Object> key = new ArrayList<Object>();
            for (AbstractQueryNode g : query.getGroupBy()) {
                key.add(normalize(ValueMath.toJava(Filter.evaluate(g, true))));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<Object[]>()).add(row);
        }
        // With no rows and no GROUP BY there is still one empty group, so COUNT(*) gives 0 and SUM
        // gives NULL. With GROUP BY, no rows give no groups.
        if (groups.isEmpty() && query.getGroupBy().isEmpty()) {
            groups.put(new ArrayList<Object>(), new ArrayList<Object[]>());
        }
        List<Object[][]> out = new ArrayList<Object[][]>();
        for (List<Object[]> members : groups.values()) {
            for (FunctionCall a : aggregates) {
                a.setAggregateValue(aggregate(a, members));
            }
            // An empty group binds a row of nulls. Otherwise a column outside the aggregates takes
            // the value of the group's first row.
            binding.setRow(members.isEmpty() ? new Object[sourceNames.length] : members.get(0));
            // HAVING runs after the aggregates are set and before projection, and a NULL result
            // drops the group.
            if (query.getHaving() != null && !isTrue(Filter.evaluate(query.getHaving(), true))) {
                continue;
            }
            Object[] values = outputValues();
            out.add(new Object[][] {values, orderKeys(values)});
        }
        for (FunctionCall a : aggregates) {
            a.setAggregateValue(null);
        }
        return out;
    }

    /** The value of one aggregate over the rows of a group. */
    private TypedValue aggregate(FunctionCall a, List<Object[]> members) {
        String name = a.getName().toUpperCase();
        AbstractQueryNode arg = a.getArguments().isEmpty() ? null : a.getArguments().get(0);
        boolean star = arg == null || arg instanceof Wildcard;
        // Only COUNT accepts * or no argument.
        if (star && !name.equals("COUNT")) {
            throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                    "The aggregate {0} needs an argument.", name));
        }
        // For DISTINCT, values are compared normalized, so 1 and 1.0 count once.
        Set<Object> seen = a.isDistinct() ? new HashSet<Object>() : null;
        long count = 0;
        Object acc = null;
        List<java.math.BigDecimal> numbers = new ArrayList<java.math.BigDecimal>();
        for (Object[] row : members) {
            Object v;
            if (star) {
                v = Boolean.TRUE;
            } else {
                binding.setRow(row);
                v = ValueMath.toJava(Filter.evaluate(arg, true));
            }
            // NULL values are skipped by every aggregate; COUNT(*) never sees one, since it counts
            // TRUE for each row.
            if (v == null || (seen != null && !seen.add(normalize(v)))) {
                continue;
            }
            count++;
            switch (name) {
                case "VAR":
                case "VARP":
                case "STDEV":
                case "STDEVP":
                case "MEDIAN":
                    // A single value that is not a number fails the whole query.
                    if (ValueMath.toDecimal(v) == null) {
                        throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                                "The aggregate {0} needs numbers; [{1}] is not one.", name, ValueMath.toText(v)));
                    }
                    numbers.add(ValueMath.toDecimal(v));
                    break;
                case "SUM":
                case "AVG":
                    if (ValueMath.toDecimal(v) == null) {
                        throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                                "The aggregate {0} needs numbers; [{1}] is not one.", name, ValueMath.toText(v)));
                    }
                    // The first value is kept as it is, so a SUM over one row keeps its Java type.
                    // With no values acc stays null and SUM gives NULL.
                    acc = acc == null ? v : ValueMath.add(acc, v);
                    break;
                case "MIN":
                    if (acc == null || comparator.compare(v, acc) < 0) {
                        acc = v;
                    }
                    break;
                case "MAX":
                    if (acc == null || comparator.compare(v, acc) > 0) {
                        acc = v;
                    }
                    break;
                default:
                    break;
            }
        }
        switch (name) {
            case "VAR":
            case "VARP":
            case "STDEV":
            case "STDEVP":
                return ValueMath.toTyped(variance(name, numbers));
            case "MEDIAN":
                return ValueMath.toTyped(median(numbers));
            case "COUNT":
                // The count is an Integer while it fits and a Long beyond.
                return ValueMath.toTyped(count <= Integer.MAX_VALUE ? (Object) (int) count : (Object) count);
            case "AVG":
                // AVG divides to 16 significant digits: 1, 2 gives 1.5, and 1, 2, 2 gives
                // 1.666666666666667. With no values it gives NULL.
                return acc == null ? TypedValue.nullValue()
                        : ValueMath.toTyped(ValueMath.plain(ValueMath.toDecimal(acc).divide(java.math.BigDecimal.valueOf(count),
                                java.math.MathContext.DECIMAL64)));
            default:
                return ValueMath.toTyped(acc);
        }
    }

    /**
     * The variance (VAR: of a sample, VARP: of the population) or standard deviation (STDEV,
     * STDEVP) of the numbers; null when there are too few.
     */
    private static Double variance(String name, List<java.math.BigDecimal> numbers) {
        boolean sample = name.equals("VAR") || name.equals("STDEV");
        int n = numbers.size();
        // A sample needs two numbers and the population one; fewer give NULL.
        if (n == 0 || (sample && n < 2)) {
            return null;
        }
        java.math.MathContext mc = java.math.MathContext.DECIMAL128;
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (java.math.BigDecimal d : numbers) {
            sum = sum.add(d);
        }
        java.math.BigDecimal mean = sum.divide(java.math.BigDecimal.valueOf(n), mc);
        java.math.BigDecimal squares = java.math.BigDecimal.ZERO;
        for (java.math.BigDecimal d : numbers) {
            java.math.BigDecimal diff = d.subtract(mean);
            squares = squares.add(diff.multiply(diff));
        }
        // This divides at 34 digits, then converts to double. For 2, 4, 4, 4, 5, 5, 7, 9 the mean
        // is 5 and the squares sum to 32, so VARP is 4, STDEVP is 2 and VAR is 32/7.
        double var = squares.divide(java.math.BigDecimal.valueOf(sample ? n - 1 : n), mc).doubleValue();
        return name.startsWith("STDEV") ? Math.sqrt(var) : var;
    }

    /** The middle number (the mean of the two middle ones for an even count); null for none. */
    private static Object median(List<java.math.BigDecimal> numbers) {
        if (numbers.isEmpty()) {
            return null;
        }
        List<java.math.BigDecimal> sorted = new ArrayList<java.math.BigDecimal>(numbers);
        java.util.Collections.sort(sorted);
        int n = sorted.size();
        // For an even count this is the mean of the middle two: 1, 3, 4, 10 gives 3.5.
        java.math.BigDecimal m = n % 2 == 1 ? sorted.get(n / 2)
                : sorted.get(n / 2 - 1).add(sorted.get(n / 2)).divide(java.math.BigDecimal.valueOf(2), java.math.MathContext.DECIMAL64);
        return ValueMath.narrow(ValueMath.plain(m));
    }

    private Object[] outputValues() {
        Object[] values = new Object[outputs.size()];
        for (int i = 0; i < values.length; i++) {
            Output o = outputs.get(i);
            // A copied column returns the stored value through getRaw; only computed columns go
            // through evaluation.
            values[i] = o.sourceIndex >= 0 ? binding.getRaw(o.sourceIndex)
                    : ValueMath.toJava(Filter.evaluate(o.expression, true));
        }
        return values;
    }

    private Object[] orderKeys(Object[] values) {
        Object[] keys = new Object[orderOutput.length];
        for (int i = 0; i < keys.length; i++) {
            if (orderOutput[i] >= 0) {
                keys[i] = values[orderOutput[i]];
            } else {
                keys[i] = ValueMath.toJava(Filter.evaluate(query.getOrderBy().get(i).getExpression(), true));
            }
            keys[i] = orderValue(keys[i], i);
        }
        return keys;
    }

    /** Text of a column typed as a number or date is ordered as one. */
    private Object orderValue(Object v, int item) {
        // Only items that name an output column are converted; expressions keep their value.
        if (!(v instanceof String) || orderOutput[item] < 0) {
            return v;
        }
        int t = outputs.get(orderOutput[item]).sqlType;
        // The text "9" of a numeric column sorts before "10". Types.OTHER keeps text as text.
        TypedValue typed = ValueMath.toTyped(v, t == Types.OTHER ? Types.VARCHAR : t);
        return ValueMath.toJava(typed);
    }

    private void sort(List<Object[][]> rows) {
        final List<OrderByItem> items = query.getOrderBy();
        if (items.isEmpty()) {
            return;
        }
        // The sort is stable, so rows with equal keys keep their grouped or input order.
        rows.sort(new Comparator<Object[][]>() {
            @Override
            public int compare(Object[][] a, Object[][] b) {
                for (int i = 0; i < items.size(); i++) {
                    Object x = a[1][i];
                    Object y = b[1][i];
                    OrderByItem item = items.get(i);
                    int c;
                    if (x == null || y == null) {
                        if (x == y) {
                            continue;
                        }
                        c = (x == null) == item.isNullsFirst() ? -1 : 1;
                        return c;
                    }
                    c = comparator.compare(x, y);
                    if (c != 0) {
                        return item.isDescending() ? -c : c;
                    }
                }
                return 0;
            }
        });
    }

    private List<Object[][]> distinct(List<Object[][]> rows) {
        Set<List<Object>> seen = new HashSet<List<Object>>();
        List<Object[][]> out = new ArrayList<Object[][]>();
        for (Object[][] r : rows) {
            List<Object> key = new ArrayList<Object>();
            for (Object v : r[0]) {
                key.add(normalize(v));
            }
            // The first of equal rows is kept, along with its order keys.
            if (seen.add(key)) {
                out.add(r);
            }
        }
        return out;
    }

    private void inferTypes(List<Object[]> rows) {
        for (int i = 0; i < outputs.size(); i++) {
            Output o = outputs.get(i);
            if (o.sqlType != Types.OTHER || o.sourceIndex >= 0) {
                continue;
            }
            for (Object[] r : rows) {
                if (r[i] != null) {
                    o.sqlType = ValueMath.sqlTypeOf(r[i]);
                    break;
                }
            }
        }
    }

    /** A value made comparable by equals/hashCode: numbers by value, text as it is. */
    private static Object normalize(Object v) {
        if (v instanceof Number) {
            java.math.BigDecimal d = ValueMath.toDecimal(v);
            return d == null ? v : ValueMath.plain(d);
        }
        if (v instanceof Clock) {
            // Dates compare by their instant in milliseconds.
            return ((Clock) v).getTimeInMillis();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        if (v instanceof byte[]) {
            // Arrays have identity equals, so byte arrays are compared by content through their
            // text form.
            return Arrays.toString((byte[]) v);
        }
        return v;
    }

    private static boolean isTrue(TypedValue v) {
        return Boolean.TRUE.equals(ValueMath.toJava(v));
    }

    /** The SQL error inside a runtime exception thrown during evaluation. */
    private static Exception unwrap(RuntimeException e) {
        // An RSBException cause is thrown itself, so callers see the SQL error rather than its
        // wrapper.
        if (e.getCause() instanceof rssbus.RSBException) {
            return (Exception) e.getCause();
        }
        return e;
    }
}
