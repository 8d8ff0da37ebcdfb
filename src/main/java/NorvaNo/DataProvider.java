/*
 * Base type for SQL dialect providers: it holds a ScriptContext and hands every apply and build
 * call to a single TextUtil created with this provider, so all of those calls share whatever state
 * that TextUtil keeps. Static factories choose the concrete provider, either by an upper-cased
 * name looked up in TextUtil.REGISTRY or, for a given connection, always a SqliteDataProvider.
 * Cloning is routed to createCopy, so each subclass decides how it is copied.
 */
package NorvaNo;

public abstract class DataProvider {

    private ScriptContext connection;
    /**
     * Field initializers run before the constructor body, so the TextUtil receives this while
     * connection is still null.
     */
    private TextUtil statementFactory = new TextUtil(this);


    protected DataProvider(ScriptContext connection) {
        this.connection = connection;
    }


    /**
     * Returns Sqlite for every subclass that does not override it.
     */
    public String getDialectName() {
        return "Sqlite";
    }


    public static DataProvider createDefault() throws Exception {
        // Defaults to Sqlite
        return createByName("Sqlite");
    }


    public static DataProvider createByName(String name) throws Exception {
        // Names are upper-cased before the registry lookup, so sqlite and SQLite reach the same
        // key; a null name becomes the empty string and falls through to the Sqlite default.
        name = (name != null) ? name.toUpperCase() : "";
        if (TextUtil.REGISTRY.containsKey(name)) {
            return TextUtil.REGISTRY.get(name).create();
        }
        // Defaults to Sqlite
        return createByName("Sqlite");
    }


    public static DataProvider createForConnection(ScriptContext connection) throws Exception {
        if (null == connection) {
            // A null connection is replaced by the shared default context before the provider is
            // built.
            connection = ScriptContext.DEFAULT;
        }
        // The dialect is not chosen from the connection; this factory always builds a Sqlite
        // provider.
        return new SqliteDataProvider(connection);
    }


    /**
     * This and every apply and build method below forward their arguments unchanged to the shared
     * TextUtil, adding no checks or conversions.
     */
    public void applyClauses(CloneableList<SqlCondition> criteria) {
        statementFactory.applyClauses(criteria);
    }


    public void applyStatement(ClauseBase statement) throws Exception {
        statementFactory.applyStatement(statement);
    }


    public void applyCreateTable(CreateTableStatement operation) throws Exception {
        statementFactory.applyCreateTable(operation);
    }


    public void applyFunctionBlock(FunctionCall block) throws Exception {
        statementFactory.applyFunctionBlock(block);
    }


    public void applyQuery(QueryBuilder builder) throws Exception {
        statementFactory.applyQuery(builder);
    }


    public void applyNodePair(AbstractQueryNode left, AbstractQueryNode right) throws Exception {
        statementFactory.applyNodePair(left, right);
    }


    public void applyOperation(SqlCondition builder) throws Exception {
        statementFactory.applyOperation(builder);
    }


    public void applyColumnRefs(CloneableList<ColumnRef> expressions) throws Exception {
        statementFactory.applyColumnRefs(expressions);
    }


    public void mergeColumnRefs(CloneableList<ColumnRef> expressions) throws Exception {
        statementFactory.mergeColumnRefs(expressions);
    }


    public void applyColumnDefinitions(CloneableList<ColumnDefinition> fields) throws Exception {
        statementFactory.applyColumnDefinitions(fields);
    }


    public void applyItem(ItemDescriptor item) throws Exception {
        statementFactory.applyItem(item);
    }


    public void setHandlerCallback(TypeInfo callback) {
        statementFactory.setHandlerCallback(callback);
    }


    public TypeInfo getCallback() {
        return statementFactory.getCallback();
    }


    public String buildColumnRefsSql(CloneableList<ColumnRef> columns) throws Exception {
        return statementFactory.buildColumnRefsSql(columns);
    }


    public String buildOperationSql(SqlCondition expr) throws Exception {
        return statementFactory.buildOperationSql(expr);
    }


    public String buildNodeSql(AbstractQueryNode searchCondition) throws Exception {
        return statementFactory.buildNodeSql(searchCondition);
    }


    public String buildItemSql(ItemDescriptor table) throws Exception {
        return statementFactory.buildItemSql(table);
    }


    public String buildNamedItemSetSql(NamedItemSet constraint) throws Exception {
        return statementFactory.buildNamedItemSetSql(constraint);
    }


    public String buildParameterScopeSql(ParameterScope criteria) throws Exception {
        return statementFactory.buildParameterScopeSql(criteria);
    }


    public String buildOrderItemsSql(CloneableList<OrderByItem> columns) throws Exception {
        return statementFactory.buildOrderItemsSql(columns);
    }


    public String buildNodeListSql(CloneableList<AbstractQueryNode> criterions) throws Exception {
        return statementFactory.buildNodeListSql(criterions);
    }


    public String buildDefaultSql() throws Exception {
        return statementFactory.buildDefaultSql();
    }


    public String buildStatementSql(ClauseBase statement) throws Exception {
        return statementFactory.buildStatementSql(statement);
    }


    public String[] getParameterNames() {
        return statementFactory.getParameterNames();
    }


    public ScriptContext getConnection() {
        return connection;
    }


    public abstract DataProvider createCopy();


    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is not called, so no field-by-field copy is made here; what gets copied
        // depends entirely on the subclass's createCopy.
        return createCopy();
    }
}
