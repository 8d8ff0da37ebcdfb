package NorvaNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes statements and their parts as SQL text the driver's parser reads back: names are quoted
 * as {@link ParserUtils#quoteName} quotes them, expressions and SELECTs are written by
 * {@link ParserUtils#toSql}, INSERT, UPDATE, DELETE and CREATE TABLE (a column's declared type
 * with its size, else the type table's name of its type) here. Each apply call adds the
 * text of a part to the text being built ({@link #buildDefaultSql()}); each build call gives the
 * text of one part on its own. The names of the @ parameters written so far are kept
 * ({@link #getParameterNames()}). A {@link DataProvider} of a dialect hands its calls to one writer
 * ({@link #REGISTRY} makes the providers by dialect name, upper case).
 */
public class TextUtil {
    /** Makes a provider of one dialect. */
    public interface ProviderFactory {
        DataProvider create() throws Exception;
    }

    /** The providers by dialect name (upper case). */
    public static final Map<String, ProviderFactory> REGISTRY = new HashMap<String, ProviderFactory>();

    static {
        REGISTRY.put("SQLITE", () -> new SqliteDataProvider(ScriptContext.DEFAULT));
    }

    private final DataProvider provider;
    /**
     * The text only grows. Every apply call on the same writer adds to it, and nothing here clears
     * it.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Kept in first-written order without duplicates, and filled by both the apply and the build
     * calls.
     */
    private final List<String> parameterNames = new ArrayList<String>();
    private TypeInfo callback;

    public TextUtil(DataProvider provider) {
        this.provider = provider;
    }

    // ------------------------------------------------------------------------------------------
    // Adding parts to the text being built

    /** Adds the conditions, joined by AND. */
    public void applyClauses(CloneableList<SqlCondition> criteria) {
        for (int i = 0; i < criteria.size(); i++) {
            // The separator goes only between conditions, never before the first, so anything
            // already in the text is joined with no space. An empty list adds nothing.
            append(i == 0 ? "" : " AND ", sql(criteria.get(i)));
        }
    }

    public void applyStatement(ClauseBase statement) throws Exception {
        // The apply calls add their part with no separator; the caller supplies any keyword or
        // space between parts.
        append("", buildStatementSql(statement));
    }

    public void applyCreateTable(CreateTableStatement operation) throws Exception {
        append("", createTable(operation));
    }

    public void applyFunctionBlock(FunctionCall block) throws Exception {
        append("", sql(block));
    }

    public void applyQuery(QueryBuilder builder) throws Exception {
        append("", sql(builder));
    }

    /** Adds left = right. */
    public void applyNodePair(AbstractQueryNode left, AbstractQueryNode right) throws Exception {
        append("", sql(left) + " = " + sql(right));
    }

    public void applyOperation(SqlCondition builder) throws Exception {
        append("", sql(builder));
    }

    public void applyColumnRefs(CloneableList<ColumnRef> expressions) throws Exception {
        append("", buildColumnRefsSql(expressions));
    }

    /** Adds the columns to a list already begun, after a comma. */
    public void mergeColumnRefs(CloneableList<ColumnRef> expressions) throws Exception {
        if (expressions.isEmpty()) {
            return;
        }
        // The comma is added only when text exists, and an empty list adds nothing at all.
        // Appending a, b to "x" gives "x, a, b".
        append(text.length() == 0 ? "" : ", ", buildColumnRefsSql(expressions));
    }

    /** Adds column definitions as CREATE TABLE writes them. */
    public void applyColumnDefinitions(CloneableList<ColumnDefinition> fields) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (ColumnDefinition c : fields) {
            sb.append(sb.length() == 0 ? "" : ", ").append(columnDefinition(c));
        }
        append("", sb.toString());
    }

    public void applyItem(ItemDescriptor item) throws Exception {
        append("", buildItemSql(item));
    }

    /** The type table that names the types of column definitions and casts. */
    public void setHandlerCallback(TypeInfo callback) {
        this.callback = callback;
    }

    public TypeInfo getCallback() {
        return callback;
    }

    // ------------------------------------------------------------------------------------------
    // Text of one part

    /** The columns, comma separated, each with its alias when it has one. */
    public String buildColumnRefsSql(CloneableList<ColumnRef> columns) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (ColumnRef c : columns) {
            sb.append(sb.length() == 0 ? "" : ", ").append(sql(c));
            if (c.hasAlias()) {
                // Aliases are quoted like any other name.
                sb.append(" AS ").append(ParserUtils.quoteName(c.getAlias()));
            }
        }
        return sb.toString();
    }

    public String buildOperationSql(SqlCondition expr) throws Exception {
        return sql(expr);
    }

    public String buildNodeSql(AbstractQueryNode searchCondition) throws Exception {
        return sql(searchCondition);
    }

    /** The table's name with its schema and catalog, quoted, and its alias. */
    public String buildItemSql(ItemDescriptor table) throws Exception {
        StringBuilder sb = new StringBuilder(tableName(table));
        if (table.hasAlias()) {
            sb.append(" AS ").append(ParserUtils.quoteName(table.getAlias()));
        }
        return sb.toString();
    }

    /** CONSTRAINT name type (items); the fallback items when the set has no items of its own. */
    public String buildNamedItemSetSql(NamedItemSet constraint) throws Exception {
        // A null or empty item list falls back to the fallback items.
        CloneableList<AbstractQueryNode> items = constraint.getItems() == null || constraint.getItems().isEmpty()
                ? constraint.getFallbackItems() : constraint.getItems();
        StringBuilder sb = new StringBuilder();
        if (!StringUtil.isNullOrEmpty(constraint.getName())) {
            sb.append("CONSTRAINT ").append(ParserUtils.quoteName(constraint.getName())).append(' ');
        }
        if (!StringUtil.isNullOrEmpty(constraint.getTypeName())) {
            sb.append(constraint.getTypeName()).append(' ');
        }
        // The parentheses are written even when both lists are empty, giving "()".
        return sb.append('(').append(buildNodeListSql(items)).append(')').toString();
    }

    /** The table-valued call of the scope under the scope's name. */
    public String buildParameterScopeSql(ParameterScope criteria) throws Exception {
        StringBuilder sb = new StringBuilder(sql(criteria.getSchema()));
        if (!StringUtil.isNullOrEmpty(criteria.getName())) {
            sb.append(" AS ").append(ParserUtils.quoteName(criteria.getName()));
        }
        return sb.toString();
    }

    public String buildOrderItemsSql(CloneableList<OrderByItem> columns) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (OrderByItem o : columns) {
            // Ascending is the SQL default, so only DESC is written.
            sb.append(sb.length() == 0 ? "" : ", ").append(sql(o.getExpression()));
            if (o.isDescending()) {
                sb.append(" DESC");
            }
        }
        return sb.toString();
    }

    public String buildNodeListSql(CloneableList<AbstractQueryNode> criterions) throws Exception {
        StringBuilder sb = new StringBuilder();
        // A null list gives "", the same as an empty one.
        if (criterions != null) {
            for (AbstractQueryNode n : criterions) {
                sb.append(sb.length() == 0 ? "" : ", ").append(sql(n));
            }
        }
        return sb.toString();
    }

    /** The text built by the apply calls. */
    public String buildDefaultSql() throws Exception {
        return text.toString();
    }

    /** The statement as SQL: SELECT, INSERT (UPSERT), UPDATE, DELETE or CREATE TABLE. */
    public String buildStatementSql(ClauseBase statement) throws Exception {
        if (statement instanceof QueryBuilder) {
            return sql(statement);
        }
        if (statement instanceof InsertStatement) {
            return insert((InsertStatement) statement);
        }
        if (statement instanceof UpdateStatement) {
            UpdateStatement u = (UpdateStatement) statement;
            StringBuilder sb = new StringBuilder("UPDATE ").append(tableName(u.getTable())).append(" SET ");
            for (int i = 0; i < u.getAssignments().size(); i++) {
                ColumnRef a = u.getAssignments().get(i);
                sb.append(i == 0 ? "" : ", ").append(ParserUtils.quoteName(a.getName())).append(" = ")
                        .append(sql(a.getExpression()));
            }
            return where(sb, u.getWhereCondition());
        }
        if (statement instanceof DeleteStatement) {
            DeleteStatement d = (DeleteStatement) statement;
            return where(new StringBuilder("DELETE FROM ").append(tableName(d.getTable())), d.getWhereCondition());
        }
        if (statement instanceof CreateTableStatement) {
            return createTable((CreateTableStatement) statement);
        }
        // Any other statement type, or null, is an error naming the dialect and the class.
        throw ExceptionHelper.create(ErrorCategory.SQL, "The {0} dialect cannot write the statement {1}.",
                provider.getDialectName(), statement == null ? "null" : statement.getClass().getSimpleName());
    }

    /** The names of the @ parameters written so far, in the order first written. */
    public String[] getParameterNames() {
        // A copy is returned, so callers cannot change the recorded list.
        return parameterNames.toArray(new String[0]);
    }

    // ------------------------------------------------------------------------------------------

    private void append(String separator, String part) {
        text.append(separator).append(part);
    }

    /** The node as SQL; the @ parameters in it are noted. */
    private String sql(AbstractQueryNode node) {
        // Parameters are noted on every path through sql(), so the build calls record them as well
        // as the apply calls.
        noteParameters(node);
        return ParserUtils.toSql(node);
    }

    private void noteParameters(AbstractQueryNode node) {
        if (node == null) {
            return;
        }
        // A name is noted only when ParserUtils marks the reference as a parameter and the name
        // starts with '@'; @id used twice is noted once.
        if (node instanceof ColumnReference && ParserUtils.isParameter((ColumnReference) node)) {
            String name = ((ColumnReference) node).getName();
            if (name != null && name.startsWith("@") && !parameterNames.contains(name)) {
                parameterNames.add(name);
            }
        } else if (node instanceof ColumnRef) {
            noteParameters(((ColumnRef) node).getExpression());
        } else if (node instanceof FunctionCall) {
            for (AbstractQueryNode a : ((FunctionCall) node).getArguments()) {
                noteParameters(a);
            }
        } else if (node instanceof CompositeNode) {
            for (AbstractQueryNode a : ((CompositeNode) node).getChildren()) {
                noteParameters(a);
            }
        } else if (node instanceof Comparison) {
            noteParameters(((Comparison) node).getLeft());
            noteParameters(((Comparison) node).getRight());
        } else if (node instanceof LogicalCondition) {
            noteParameters(((LogicalCondition) node).getLeft());
            noteParameters(((LogicalCondition) node).getRight());
        } else if (node instanceof NotCondition) {
            noteParameters(((NotCondition) node).getOperand());
        } else if (node instanceof BinaryExpr) {
            noteParameters(((BinaryExpr) node).getLeft());
            noteParameters(((BinaryExpr) node).getRight());
        } else if (node instanceof UnaryExpr) {
            noteParameters(((UnaryExpr) node).getOperand());
        }
    }

    private String insert(InsertStatement insert) throws Exception {
        // The operation name is taken from the statement itself, e.g. INSERT or UPSERT.
        StringBuilder sb = new StringBuilder(insert.getOperationName()).append(" INTO ")
                .append(tableName(insert.getTable()));
        CloneableList<ColumnRef> columns = insert.getColumns();
        // The column list is written only when columns are given.
        if (columns != null && !columns.isEmpty()) {
            sb.append(" (");
            for (int i = 0; i < columns.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(ParserUtils.quoteName(columns.get(i).getName()));
            }
            sb.append(')');
        }
        // A SELECT source takes precedence over any rows.
        if (insert.getSelect() != null) {
            return sb.append(' ').append(sql(insert.getSelect())).toString();
        }
        sb.append(" VALUES ");
        if (insert.getRows() != null && !insert.getRows().isEmpty()) {
            for (int r = 0; r < insert.getRows().size(); r++) {
                // Each row is written as its own parenthesised list: VALUES (1, 2), (3, 4).
                sb.append(r == 0 ? "(" : ", (").append(buildNodeListSql(insert.getRows().get(r))).append(')');
            }
            return sb.toString();
        }
        // one row, each column carrying its value
        sb.append('(');
        // With no rows, one row is built from each column's own expression: ("a", "b") VALUES (@a,
        // @b).
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(sql(columns.get(i).getExpression()));
        }
        return sb.append(')').toString();
    }

    private String where(StringBuilder sb, SqlCondition condition) {
        if (condition != null) {
            sb.append(" WHERE ").append(sql(condition));
        }
        return sb.toString();
    }

    private String createTable(CreateTableStatement create) throws Exception {
        // The target is used when set, else the table.
        ItemDescriptor table = create.getTarget() != null ? create.getTarget() : create.getTable();
        // Fails early, before any text is built, when there is no table or no column.
        if (table == null || create.getColumns() == null || create.getColumns().isEmpty()) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "CREATE TABLE needs a table name and at least one column.");
        }
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        if (create.isIfNotExists()) {
            sb.append("IF NOT EXISTS ");
        }
        sb.append(tableName(table)).append(" (");
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < create.getColumns().size(); i++) {
            ColumnDefinition c = create.getColumns().get(i);
            sb.append(i == 0 ? "" : ", ").append(columnDefinition(c));
            // Key columns are gathered into one table-level PRIMARY KEY clause after all the
            // columns, so composite keys work: PRIMARY KEY ("a", "b").
            if (c.primaryKey) {
                keys.append(keys.length() == 0 ? "" : ", ").append(ParserUtils.quoteName(c.getName()));
            }
        }
        if (keys.length() > 0) {
            sb.append(", PRIMARY KEY (").append(keys).append(')');
        }
        return sb.append(')').toString();
    }

    /** A column as CREATE TABLE declares it: its declared type, else the type table's name of its type. */
    private String columnDefinition(ColumnDefinition c) {
        // A declared type wins and keeps its size and scale: DECIMAL, 10, 2 gives DECIMAL(10,2);
        // scale is dropped when there is no size. Otherwise the type table names the type, and
        // IdentifierUtil is used when no type table is set.
        String type = !StringUtil.isNullOrEmpty(c.dataType)
                ? c.dataType + (StringUtil.isNullOrEmpty(c.size) ? ""
                        : "(" + c.size + (StringUtil.isNullOrEmpty(c.scale) ? "" : "," + c.scale) + ")")
                : callback != null ? callback.getTypeName(c.getDataType(), c.getColumnSize(), c.getDecimalDigits())
                : IdentifierUtil.getTypeName(c.getDataType());
        // Primary key columns are always NOT NULL, even when marked nullable.
        return ParserUtils.quoteName(c.getName()) + " " + type + (c.isNullable() && !c.primaryKey ? "" : " NOT NULL");
    }

    private static String tableName(ItemDescriptor table) {
        StringBuilder sb = new StringBuilder();
        // Catalog and schema are written only when non-null, each quoted and followed by a dot:
        // catalog.schema.name.
        if (table.getCatalog() != null) {
            sb.append(ParserUtils.quoteName(table.getCatalog())).append('.');
        }
        if (table.getSchema() != null) {
            sb.append(ParserUtils.quoteName(table.getSchema())).append('.');
        }
        return sb.append(ParserUtils.quoteName(table.getName())).toString();
    }
}
