package NorvaNo;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Base of the session links that answer from scripts: it runs a table or procedure script with
 * the inputs of a statement and turns the items the script pushes into a {@link Result}, one row
 * per item and one column per attribute the script's metadata declares (or, without metadata, per
 * attribute the items carry). Each value is converted to its column's type.
 */
public abstract class BaseMetadataProvider extends SessionBase implements SchemaCache {
    /** Size of long text columns and of parameters that declare none. */
    public static final int DEFAULT_SIZE = 2000;

    /** The next link of the chain, which answers what the scripts of this link do not. */
    protected Session delegate;
    /** The link whose state (enabled or not) decides whether procedures are listed. */
    protected Session session;

    private ScriptSession scriptSession;
    private final RequestScope requestScope = new RequestScope();

    protected BaseMetadataProvider(HttpConnection connection, Session session) {
        super(connection, session);
        // At construction the next link and the link whose state is checked are the same session.
        this.delegate = session;
        this.session = session;
    }

    /**
     * Nesting of metadata requests on the current thread, such as schema generation started while
     * columns are read: {@link #begin()} opens a level, {@link #end()} closes it.
     */
    public static class RequestScope {
        /**
         * The depth is per thread, so one thread's nesting never counts for another.
         */
        private final ThreadLocal<Integer> depth = new ThreadLocal<Integer>();

        /** The current nesting depth, or null outside any request. */
        public Integer getCurrent() {
            return depth.get();
        }

        /** Same as {@link #getCurrent()}. */
        public Integer isActive() {
            return getCurrent();
        }

        public void begin() {
            Integer d = depth.get();
            // The first begin sets 1; each nested begin adds one.
            depth.set(d == null ? 1 : d + 1);
        }

        public void end() {
            Integer d = depth.get();
            // At depth 1, or on an end without a begin, the entry is removed, so a thread keeps no
            // value after its outermost request.
            if (d == null || d <= 1) {
                depth.remove();
            } else {
                depth.set(d - 1);
            }
        }
    }

    /** The built-in table list: each row the table name, then attribute name and value pairs. */
    public static class StandardTables {
        private final List<String[]> rows;

        StandardTables(List<String[]> rows) {
            // Null rows become an empty list, so getRows never returns null.
            this.rows = rows == null ? new ArrayList<String[]>() : rows;
        }

        public List<String[]> getRows() {
            return rows;
        }
    }

    protected RequestScope getRequestScope() {
        return requestScope;
    }

    /** The script runner of this link, made on first use. */
    protected synchronized ScriptSession getScriptSession() {
        if (scriptSession == null) {
            // Made lazily under the lock; clear() drops it, and the next call makes a new one over
            // a fresh session chain.
            scriptSession = new ScriptSession(connection, connection.openSession(false));
        }
        return scriptSession;
    }

    /**
     * Drops the loaded scripts and the connection's {@link MetadataCache}, so the next statement
     * reads them again.
     */
    @Override
    public synchronized void clear() throws Exception {
        scriptSession = null;
        // "All" clears the whole metadata cache of the connection, not only this link's entries.
        connection.getMetadataCache().clear("All", null);
    }

    protected StandardTables getStandardTableList() throws Exception {
        return new StandardTables(getScriptSession().getScriptManager().getEntries());
    }

    /** Adds a name and value pair to an attribute list; a null value is left out. */
    protected static void addProperty(List<String> attrs, String name, String value) {
        // The list always holds whole pairs: a pair with a null name or value is dropped as a
        // unit.
        if (name != null && value != null) {
            attrs.add(name);
            attrs.add(value);
        }
    }

    /**
     * Bits of the methods a script lists ("GET,POST,MERGE,DELETE"): GET 1, POST 2, MERGE 4,
     * DELETE 8, GETDELETED 16. No list gives 0.
     */
    protected static int methodFlags(String methods) {
        int flags = 0;
        if (methods == null) {
            return flags;
        }
        // Commas and/or white space separate the names, which match ignoring case; unknown names
        // are ignored. For example, "get, merge delete" gives 1 | 4 | 8 = 13.
        for (String m : methods.split("[,\\s]+")) {
            switch (m.trim().toUpperCase()) {
                case "GET":
                    flags |= 1;
                    break;
                case "POST":
                    flags |= 2;
                    break;
                case "MERGE":
                    flags |= 4;
                    break;
                case "DELETE":
                    flags |= 8;
                    break;
                case "GETDELETED":
                    flags |= 16;
                    break;
                default:
                    break;
            }
        }
        return flags;
    }

    /**
     * Refuses a statement the table's script has no method for: SELECT needs GET, INSERT POST,
     * UPDATE MERGE, DELETE DELETE, UPSERT POST or MERGE. A script that lists no methods allows all.
     */
    protected static void addMethods(SqlStatement statement, int flags) throws RSBException {
        // A script that lists no methods, a null statement and an untyped statement all pass.
        if (flags == 0 || statement == null) {
            return;
        }
        StatementType type = statement.getType();
        if (type == null) {
            return;
        }
        String verb = type.name();
        boolean allowed;
        switch (type) {
            case SELECT:
            case SELECTINTO:
                // SELECT INTO is reported as SELECT in the error.
                verb = "SELECT";
                allowed = (flags & 1) != 0;
                break;
            case INSERT:
                allowed = (flags & 2) != 0;
                break;
            case UPDATE:
                allowed = (flags & 4) != 0;
                break;
            case DELETE:
                allowed = (flags & 8) != 0;
                break;
            case UPSERT:
                // 6 is POST | MERGE, so either one allows UPSERT; for example, flags 4 (MERGE
                // only) passes.
                allowed = (flags & 6) != 0;
                break;
            default:
                // Other statement types are not checked here.
                return;
        }
        if (!allowed) {
            throw new RSBException("RSB", "The query cannot be executed: [" + verb + "] is not supported by the table.");
        }
    }

    /**
     * The canonical script type name of a known type name ("int" for "integer"), or null for a
     * name that is not a known type.
     */
    protected static String getTypeName(String dataType) {
        // The round trip through the type code gives the canonical spelling of an alias.
        return IdentifierUtil.isKnownType(dataType) ? IdentifierUtil.getTypeName(IdentifierUtil.getTypeCode(dataType)) : null;
    }

    /**
     * The name of the table (kind 1) or procedure (kind 4) a request is about, or null when the
     * statement names none.
     */
    protected static String getRequestName(QueryRequest request, int kind) throws Exception {
        SqlStatement statement = request.getStatement();
        if (statement == null) {
            return null;
        }
        // A procedure name is preferred. When the statement names no procedure, the table name is
        // used.
        if (kind == QueryRequest.PROCEDURE || statement.isProcedure()) {
            ItemDescriptor procedure = statement.getProcedure();
            if (procedure != null) {
                return procedure.getName();
            }
        }
        ItemDescriptor table = statement.getTable();
        return table == null ? null : table.getName();
    }

    /**
     * The inputs of a procedure call: each argument of the call (EXEC name @a = 'x', 5 or
     * CALL name('x', 5)) under its parameter's name without the "@". An argument without a name
     * takes the name of the procedure's input parameter at its position (from the parameter list
     * when one is given, else from the procedure's metadata). Parameter values of a prepared
     * call that the call's text does not use are added under their own names.
     */
    protected Hashtable bindParameters(QueryRequest request, Parameters parameters, ProcedureColumnList parameterList)
            throws Exception {
        Hashtable inputs = new Hashtable();
        SqlStatement statement = request == null ? null : request.getStatement();
        ClauseBase call = statement == null ? null : statement.getStatement();
        List<AbstractQueryNode> args = null;
        if (call instanceof ExecClause) {
            args = ((ExecClause) call).getExpressions();
        } else if (call instanceof CallClause) {
            args = ((CallClause) call).getArguments();
        }
        List<String> inNames = null;
        int position = 0;
        if (args != null) {
            for (AbstractQueryNode arg : args) {
                String name = null;
                AbstractQueryNode valueNode = arg;
                // A named argument arrives as a ColumnRef whose expression holds the value.
                if (arg instanceof ColumnRef) {
                    name = ((ColumnRef) arg).getName();
                    valueNode = ((ColumnRef) arg).getExpression();
                }
                if (name == null || name.isEmpty()) {
                    // The input names are looked up at most once, and only when an argument
                    // without a name appears.
                    if (inNames == null) {
                        inNames = inputNames(statement, parameterList);
                    }
                    // Arguments without a name beyond the procedure's inputs are dropped. For
                    // example, EXEC p 'x', 5 with the single input a gives only a = 'x'.
                    name = position < inNames.size() ? inNames.get(position) : null;
                }
                // Named arguments also advance the position, so an unnamed argument takes the
                // input name at its overall index.
                position++;
                if (name != null) {
                    putInput(inputs, name, valueOf(valueNode));
                }
            }
        }
        if (parameters != null && statement != null) {
            List<ColumnReference> used = statement.getParameters();
            for (Parameter p : parameters) {
                if (p == null || p.getName() == null || p.getValue() == null) {
                    continue;
                }
                boolean inText = false;
                for (ColumnReference u : used) {
                    // A parameter counts as used by the text when the names match after
                    // normalising, ignoring case.
                    if (u.getName() != null && NameUtil.normalize(u.getName()).equalsIgnoreCase(NameUtil.normalize(p.getName()))) {
                        inText = true;
                        break;
                    }
                }
                String bare = NameUtil.normalize(p.getName());
                // A prepared value never replaces a value the call's arguments already gave under
                // the same key.
                if (!inText && !bare.isEmpty() && !inputs.containsKey(bare)) {
                    putInput(inputs, bare, p.getValue());
                }
            }
        }
        return inputs;
    }

    /** The value of an argument: a literal or bound parameter as it is, an expression evaluated. */
    private static Object valueOf(AbstractQueryNode node) {
        if (node == null) {
            return null;
        }
        if (node instanceof ColumnReference) {
            return ((ColumnReference) node).getObjectValue();
        }
        // An expression that evaluates to SQL NULL gives null, and putInput then leaves the input
        // out.
        TypedValue v = Filter.evaluate(node, true);
        return v == null || v.isNull() ? null : v.getValue();
    }

    /** Names of a procedure's input parameters (IN and INOUT), in order. */
    private List<String> inputNames(SqlStatement statement, ProcedureColumnList parameterList) throws Exception {
        List<String> names = new ArrayList<String>();
        ProcedureParameter[] params;
        if (parameterList != null) {
            params = parameterList.toArray();
        } else {
            ItemDescriptor procedure = statement.getProcedure();
            params = procedure == null ? null
                    : getProcedureColumns(procedure.getCatalog(), procedure.getSchema(), procedure.getName());
        }
        if (params != null) {
            for (ProcedureParameter p : params) {
                // The "*" wildcard entry is never an input name.
                if ((p.getKind() == 1 || p.getKind() == 2) && !"*".equals(p.getName())) {
                    names.add(p.getName());
                }
            }
        }
        return names;
    }

    /** Puts a value under a name without its "@"; arrays and lists become text arrays. */
    protected static void putInput(Hashtable inputs, String name, Object value) {
        // "@" is stripped first, so "@a" and "a" go under the same key. A null value is not stored
        // at all, because a Hashtable cannot hold null.
        if (name.startsWith("@")) {
            name = name.substring(1);
        }
        if (value == null) {
            return;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            String[] values = new String[list.size()];
            for (int i = 0; i < values.length; i++) {
                // Null elements stay null in the text array.
                values[i] = list.get(i) == null ? null : list.get(i).toString();
            }
            inputs.put(name, values);
        } else if (value instanceof String[]) {
            inputs.put(name, value);
        } else {
            // Other values are stored as text; for example, the number 5 becomes "5".
            inputs.put(name, value.toString());
        }
    }

    /**
     * Runs a table (.rsd) or procedure (.rsb) script with the given inputs and returns the items it
     * pushed as rows. The script's method branch follows the statement: SELECT runs GET, INSERT
     * POST, UPDATE and UPSERT MERGE, DELETE DELETE. For a statement that changes data the result
     * also reports the number of items as the number of changed rows.
     */
    protected Result createResult(BulkCursor cursor, QueryRequest request, Parameters parameters, int options,
                                  String scriptName, Hashtable inputs) throws Exception {
        ScriptSession sc = getScriptSession();
        ScriptLocation sf = sc.findFile(scriptName, 7);
        if (sf == null) {
            throw new RSBException("RSB", "Invalid object name '" + scriptName + "'.");
        }
        // A name ending in ".rsb" (in any case) is a procedure. Its type stays null, so the script
        // runs with method -1 and no rows count as changed.
        boolean procedure = scriptName.toLowerCase().endsWith(".rsb");
        SqlStatement statement = request == null ? null : request.getStatement();
        StatementType type = statement == null || procedure ? null : statement.getType();
        boolean changesData = type == Session.INSERT || type == Session.UPDATE || type == Session.DELETE
                || type == Session.UPSERT;
        String tempTable = changesData ? ConfigParser.getTableKey(statement.getStatement()) : null;
        if (changesData) {
            // Earlier per-row results are dropped first, so changedRows only sees what this run's
            // script reports.
            connection.getTableStore().dropTable(TableStore.DEFAULT_KEY);
            fillTempTable(tempTable, statement, parameters, options);
        }
        List<RSBItem> items;
        int changed;
        try {
            items = runScript(sf, request, parameters, options, inputs, httpMethodOf(type));
            // -1 marks a statement that does not change data.
            changed = changesData ? changedRows(items) : -1;
        } finally {
            // The staged rows are dropped even when the script fails.
            if (tempTable != null) {
                connection.getTableStore().dropTable(tempTable);
            }
        }

        Column[] columns = procedure ? procedureColumns(request, scriptName) : tableColumns(request, inputs);
        // Without declared columns, the columns come from the attributes of the pushed items.
        if (columns == null || columns.length == 0) {
            columns = columnsOf(items, tableNameOf(request, inputs));
        }
        Vector<Vector> rows = toRows(columns, items);
        if (type == Session.INSERT) {
            // Set on every INSERT, possibly to null when no identity is found.
            connection.setLastIdentity(insertedIdentity(columns, rows, statement.getStatement()));
        }
        return new ProtocolStep(connection, null).withColumns(columns, rows)
                .withCount(changed).build();
    }

    /**
     * The identity of the row an INSERT added (for SCOPE_IDENTITY): the value of the table's key
     * column in the last row the script pushed, else the value the last VALUES row of the
     * statement gives that column; null when the table has no key column or neither gives one.
     */
    private static Object insertedIdentity(Column[] columns, Vector<Vector> rows, ClauseBase node) throws Exception {
        for (int k = 0; k < columns.length; k++) {
            // Only the first key column is used; the method returns after it.
            if (!columns[k].isKey()) {
                continue;
            }
            Object value = rows.isEmpty() ? null : rows.lastElement().get(k);
            if (value == null && node instanceof InsertStatement && !((InsertStatement) node).getRows().isEmpty()) {
                InsertStatement insert = (InsertStatement) node;
                List<AbstractQueryNode> last = insert.getRows().get(insert.getRows().size() - 1);
                for (int i = 0; i < insert.getColumns().size() && i < last.size(); i++) {
                    // Columns match by name ignoring case. When several VALUES entries match, the
                    // last non-null one wins.
                    Object given = columns[k].getName().equalsIgnoreCase(insert.getColumns().get(i).getName()) ? valueOf(last.get(i)) : null;
                    if (given != null) {
                        // The statement's value is converted to the key column's type, the same as
                        // a value the script pushed.
                        value = new ResultSetBase.Converter(columns[k]).convert(given.toString(), columns[k].getDataType(), -1);
                    }
                }
            }
            return value;
        }
        return null;
    }

    /**
     * Puts the rows a statement writes into the connection's {@link TableStore} under the name
     * {@link ConfigParser#getTableKey} gives, for the table's operation to read: the rows of an
     * INSERT with several VALUES rows, and the rows an UPDATE (with its new values) or a DELETE
     * changes unless its WHERE is one "key column = value" and its new values are given as they are
     * (those rows are read with a SELECT of the table, which also works out new values that read
     * the row; without a WHERE, every row). Other statements leave the operation to work from the
     * statement itself.
     */
    private void fillTempTable(String name, SqlStatement statement, Parameters parameters, int options)
            throws Exception {
        ClauseBase node = statement.getStatement();
        TableStore store = connection.getTableStore();
        // Dropped first, so rows of an earlier statement never stay under this name.
        store.dropTable(name);
        if (node instanceof InsertStatement) {
            InsertStatement insert = (InsertStatement) node;
            // A single VALUES row, or an INSERT without a column list, is not staged; the
            // operation reads it from the statement.
            if (insert.getRows() == null || insert.getRows().size() < 2 || insert.getColumns() == null) {
                return;
            }
            Column[] cols = new Column[insert.getColumns().size()];
            for (int i = 0; i < cols.length; i++) {
                // All staged columns are text of DEFAULT_SIZE, whatever the table's types are.
                cols[i] = new Column(insert.getColumns().get(i).getName(), java.sql.Types.VARCHAR, DEFAULT_SIZE);
            }
            store.createTable(name, cols);
            for (List<AbstractQueryNode> values : insert.getRows()) {
                Vector row = new Vector();
                for (int i = 0; i < cols.length; i++) {
                    // A VALUES row shorter than the column list is padded with nulls.
                    row.add(i < values.size() ? text(valueOf(values.get(i))) : null);
                }
                store.insertRow(ItemDescriptor.parse(name), row);
            }
            return;
        }
        if (!(node instanceof UpdateStatement) && !(node instanceof DeleteStatement)) {
            return;
        }
        SqlCondition where = node.getWhereCondition();
        // new values that are not a literal or a parameter (price * 2) are worked out for each row
        List<ColumnRef> computed = new ArrayList<ColumnRef>();
        if (node instanceof UpdateStatement) {
            for (ColumnRef assignment : ((UpdateStatement) node).getAssignments()) {
                // A ColumnReference (a literal or a parameter) is used as given; any other
                // expression is worked out per row by the SELECT.
                if (!(assignment.getExpression() instanceof ColumnReference)) {
                    computed.add(assignment);
                }
            }
        }
        // No table is staged in this case: with fixed new values and one key equality, the
        // operation works from the statement itself.
        if (computed.isEmpty() && where instanceof Comparison && ((Comparison) where).getOperator() == Operator.EQUAL
                && isKeyColumn(node.getTable(), ((Comparison) where).getColumnName())) {
            return;
        }
        QueryBuilder select = new QueryBuilder(ScriptContext.DEFAULT);
        CloneableList<ColumnRef> star = new CloneableList<ColumnRef>();
        star.add(new Wildcard());
        for (int k = 0; k < computed.size(); k++) {
            // The computed values are appended as new_value_0, new_value_1, ... after the table's
            // columns. They are clones, so the SELECT shares no nodes with the statement.
            star.add(new ColumnRef(null, "new_value_" + k, (AbstractQueryNode) computed.get(k).getExpression().clone()));
        }
        select.setColumns(star);
        TableRef table = node.getTable();
        select.setTable(new TableRef(table.getCatalog(), table.getSchema(), table.getName(), null));
        // Without a WHERE the SELECT reads, and stages, every row of the table.
        select.setWhere(where == null ? null : (SqlCondition) where.clone());
        Session top = connection.openSession(false);
        // The SELECT runs through the connection's full session chain with the statement's own
        // parameters and options.
        Result result = top.execute(top.prepare(new QueryRequest(new SqlStatement(select), QueryRequest.TABLE)),
                parameters, options);
        try {
            // The trailing computed columns are not staged; for example, 5 result columns with 2
            // computed values stage 3.
            Column[] cols = Arrays.copyOf(result.getColumns(), result.getColumns().length - computed.size());
            Column[] stored = new Column[cols.length];
            for (int i = 0; i < cols.length; i++) {
                stored[i] = new Column(cols[i].getName(), java.sql.Types.VARCHAR, DEFAULT_SIZE);
            }
            store.createTable(name, stored);
            while (result.next()) {
                Vector row = new Vector();
                for (int i = 0; i < cols.length; i++) {
                    row.add(text(result.getValue(i)));
                }
                if (node instanceof UpdateStatement) {
                    for (ColumnRef assignment : ((UpdateStatement) node).getAssignments()) {
                        int k = computed.indexOf(assignment);
                        // A fixed new value comes from the statement. A computed one comes from
                        // its extra column at cols.length + k of this row.
                        Object value = k < 0 ? valueOf(assignment.getExpression()) : result.getValue(cols.length + k);
                        for (int i = 0; i < cols.length; i++) {
                            // Assignments match staged columns by name ignoring case and overwrite
                            // the value read from the table.
                            if (cols[i].getName().equalsIgnoreCase(assignment.getName())) {
                                row.set(i, text(value));
                            }
                        }
                    }
                }
                store.insertRow(ItemDescriptor.parse(name), row);
            }
        } finally {
            // The result is closed even when staging fails.
            result.close();
        }
    }

    /** True when the column is a key column of the table. */
    private boolean isKeyColumn(TableRef table, String column) throws Exception {
        Column[] columns = getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
        // When the table has no columns, no column is a key column.
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (columns[i].isKey() && columns[i].getName().equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * The rows a statement changed: with per-row results an operation reported
     * ({@link ConfigParser#writeBatch}), the successful ones (their AffectedRows, 1 when not
     * given); else the number of items the script pushed. The results are dropped.
     */
    private int changedRows(List<RSBItem> items) throws Exception {
        TableStore store = connection.getTableStore();
        // Without a results table, every pushed item counts as one changed row.
        if (!store.tableExists(TableStore.DEFAULT_KEY)) {
            return items.size();
        }
        RowSet results = store.openTable(TableStore.DEFAULT_KEY);
        // The table is dropped as soon as it is opened, so its results count for one statement
        // only.
        store.dropTable(TableStore.DEFAULT_KEY);
        int success = -1;
        int affected = -1;
        for (int i = 0; i < results.getColumnCount(); i++) {
            if ("Success".equalsIgnoreCase(results.getColumnName(i))) {
                success = i;
            } else if ("AffectedRows".equalsIgnoreCase(results.getColumnName(i))) {
                affected = i;
            }
        }
        int count = 0;
        while (results.hasNext()) {
            // When a Success column exists, rows without a true Success are skipped; unreadable
            // text counts as false.
            if (success >= 0 && !StringUtil.toBoolean(results.asString(results.getValue(success)), false)) {
                continue;
            }
            // A missing, unreadable or negative AffectedRows counts as 1. For example, rows (true,
            // 3), (true, -1) and (false, 5) give 3 + 1 = 4.
            int n = affected < 0 ? 1 : StringUtil.toInt(results.asString(results.getValue(affected)), 1);
            count += n < 0 ? 1 : n;
        }
        return count;
    }

    /** Runs a script for a statement and gives the items it pushed. */
    protected List<RSBItem> runScript(ScriptLocation sf, QueryRequest request, Parameters parameters, int options,
                                      Hashtable inputs, int httpMethod) throws Exception {
        ScriptSession sc = getScriptSession();
        ItemCollector collector = new ItemCollector();
        // Null inputs run the script with an empty input table.
        Hashtable properties = inputs == null ? new Hashtable() : inputs;
        RSBContext context = sc.openContext(
                OperationContext.create(request, parameters, options, properties, httpMethod), collector);
        sc.runFile(context, sf);
        return collector.drainItems();
    }

    /** 0 GET, 1 POST, 2 MERGE, 3 DELETE for a statement type; -1 for none. */
    protected static int httpMethodOf(StatementType statementType) {
        // Procedures pass a null type and so get -1.
        if (statementType == null) {
            return -1;
        }
        switch (statementType) {
            case SELECT:
            case SELECTINTO:
                return 0;
            case INSERT:
                return 1;
            case UPDATE:
            case UPSERT:
                return 2;
            case DELETE:
                return 3;
            default:
                return -1;
        }
    }

    /** The table a request names; without one, the "Table" or "TableName" input. */
    private static String tableNameOf(QueryRequest request, Hashtable inputs) throws Exception {
        String name = request == null ? null : getRequestName(request, request.getKind());
        if (name != null && !name.isEmpty()) {
            return name;
        }
        if (inputs != null) {
            // "Table" is read before "TableName". A value that is not text, or is empty, is
            // ignored.
            Object t = inputs.get("Table");
            if (t == null) {
                t = inputs.get("TableName");
            }
            if (t instanceof String && !((String) t).isEmpty()) {
                return (String) t;
            }
        }
        return null;
    }

    /** The declared columns of the statement's table, or null when there is no table. */
    private Column[] tableColumns(QueryRequest request, Hashtable inputs) throws Exception {
        String table = tableNameOf(request, inputs);
        if (table == null) {
            return null;
        }
        String catalog = null;
        String schema = null;
        SqlStatement statement = request == null ? null : request.getStatement();
        // When the statement names no table, catalog and schema stay null.
        if (statement != null && statement.getTable() != null) {
            catalog = statement.getTable().getCatalog();
            schema = statement.getTable().getSchema();
        }
        return getColumns(catalog, schema, table, null);
    }

    /** The output columns a procedure script declares, without the "*" wildcard. */
    private Column[] procedureColumns(QueryRequest request, String scriptName) throws Exception {
        String name = scriptName;
        // Both separators are handled; for example, "dir\GetOrders.rsb" gives "GetOrders".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that is only an extension, such as ".rsb", whole.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        ProcedureParameter[] params = getProcedureColumns(null, null, name);
        List<Column> columns = new ArrayList<Column>();
        if (params != null) {
            for (ProcedureParameter p : params) {
                // Parameters of direction 1 and the "*" wildcard do not become result columns.
                if (p.getDirection() == 1 || "*".equals(p.getName())) {
                    continue;
                }
                columns.add(new ColumnDefinition(columns.size(), p.getCatalog(), p.getSchema(), p.getProcedureName(),
                                                 p.getName(), p.getDataType(), p.getDataType(), p.getPrecision(),
                                                 p.getScale(), 0, false, false, false, p.isNullable(), true, false,
                                                 false, p.getDescription(), null, p.getAttributes()));
            }
        }
        return columns.toArray(new Column[columns.size()]);
    }

    /**
     * Columns made from the attributes the items carry, in the order they first appear; all text.
     * Attributes of the script's own namespaces ("rsb:", "info:") are left out.
     */
    protected Column[] columnsOf(List<RSBItem> items, String table) throws Exception {
        LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
        for (RSBItem item : items) {
            for (String name : attributeNames(item)) {
                String lower = name.toLowerCase();
                // The namespace prefixes match ignoring case.
                if (lower.startsWith("rsb:") || lower.startsWith("info:")) {
                    continue;
                }
                // Names that differ only in case make one column, spelled as it first appears.
                if (!names.containsKey(lower)) {
                    names.put(lower, name);
                }
            }
        }
        Column[] columns = new Column[names.size()];
        int i = 0;
        for (String name : names.values()) {
            columns[i] = new ColumnDefinition(i, connection.getDefaultCatalog(), connection.getDefaultSchema(), table,
                                              name, java.sql.Types.VARCHAR, java.sql.Types.VARCHAR, DEFAULT_SIZE, 0, 0,
                                              false, false, false, true, true, false, false, null, null, null);
            i++;
        }
        return columns;
    }

    @SuppressWarnings("unchecked")
    private static String[] attributeNames(RSBItem item) throws Exception {
        if (item.isVectorItem() && item.getKeyIndex() != null) {
            // A vector item takes its names from its key index; other items list their attributes.
            return (String[]) item.getKeyIndex().keySet().toArray(new String[0]);
        }
        String[] names = item.listAttrs();
        return names == null ? new String[0] : names;
    }

    /**
     * One row per item: each column's value is the item's attribute of the column's name (any
     * case; several values are joined with commas) converted to the column's type.
     */
    protected Vector<Vector> toRows(Column[] columns, List<RSBItem> items) throws Exception {
        Vector<Vector> rows = new Vector<Vector>(items.size());
        // Any one of these three settings turns conversion errors of every type into null; date
        // and time errors can also be turned off on their own.
        boolean ignoreErrors = connection.getBoolSetting("IgnoreTypeErrors", false)
                || connection.getBoolSetting("ReplaceInvalidValuesWithNull", false)
                || connection.getBoolSetting("ReplaceInvalidTypesWithNull", false);
        boolean ignoreDateErrors = connection.getBoolSetting("ReplaceInvalidDatesWithNull", false);
        boolean hideValues = connection.getBoolSetting("HideCustomerDataInExceptions", false);
        ResultSetBase.Converter[] converters = new ResultSetBase.Converter[columns.length];
        for (int c = 0; c < columns.length; c++) {
            converters[c] = new ResultSetBase.Converter(columns[c]);
        }
        for (RSBItem item : items) {
            Map<String, String> byName = new java.util.HashMap<String, String>();
            for (String name : attributeNames(item)) {
                // Names that differ only in case map to the last one listed.
                byName.put(name.toLowerCase(), name);
            }
            Vector<Object> row = new Vector<Object>(columns.length);
            for (int c = 0; c < columns.length; c++) {
                Column col = columns[c];
                String attr = byName.get(col.getName() == null ? "" : col.getName().toLowerCase());
                if (attr == null && col.getName() != null) {
                    // Falls back to the attribute named with a trailing "#".
                    attr = byName.get(col.getName().toLowerCase() + "#");
                }
                String text = null;
                if (attr != null) {
                    int count = item.getAttrCount(attr);
                    // Several values are joined with commas, and null values become empty; for
                    // example, "a", null, "b" gives "a,,b".
                    if (count > 1) {
                        StringBuilder sb = new StringBuilder();
                        for (int v = 0; v < count; v++) {
                            if (v > 0) {
                                sb.append(',');
                            }
                            String part = item.getAttr(attr, v);
                            sb.append(part == null ? "" : part);
                        }
                        text = sb.toString();
                    } else {
                        text = item.getAttr(attr);
                    }
                }
                Object value = null;
                if (text != null) {
                    try {
                        value = converters[c].convert(text, col.getDataType(), -1);
                    } catch (Exception ex) {
                        int t = col.getDataType();
                        boolean dateType = t == java.sql.Types.DATE || t == java.sql.Types.TIME
                                || t == java.sql.Types.TIMESTAMP;
                        // When errors are ignored, the value stays null.
                        if (!(ignoreErrors || (dateType && ignoreDateErrors))) {
                            throw new RSBException("RSB", "Error parsing value "
                                    + (hideValues ? "" : "'" + text + "' ") + "of column '" + col.getName()
                                    + "' as " + IdentifierUtil.typeName(t) + ".", hideValues ? null : ex);
                        }
                    }
                }
                row.add(value);
            }
            rows.add(row);
        }
        return rows;
    }
}
