package NorvaNo;

/**
 * Writes the CREATE TABLE text of a target: the table and column names quoted as the target's
 * dialect quotes them, each column with the type text its definition carries
 * ({@link ColumnDefinition#dataType}), NOT NULL for columns that take no null, the identity clause
 * ({@link ColumnDefinition#autoIncrement}) and a PRIMARY KEY of the key columns.
 */
public class SqlBuilder {
    private final ScriptContext context;
    /**
     * Null until setOptions; quoting then falls back to ParserUtils.
     */
    private AbstractDialect dialect;

    private SqlBuilder(ScriptContext context) {
        this.context = context;
    }

    /** A writer for statements of the given script context. */
    public static SqlBuilder create(ScriptContext context) {
        return new SqlBuilder(context);
    }

    /** The dialect whose quoting the writer uses. */
    public void setOptions(AbstractDialect dialect) {
        this.dialect = dialect;
    }

    /** The script context the writer was made for. */
    public ScriptContext getScriptContext() {
        return context;
    }

    /**
     * The CREATE TABLE text of the statement.
     *
     * @throws Exception when the statement names no table or has no column.
     */
    public String build(CreateTableStatement create) throws Exception {
        // A null statement is reported as a missing table name.
        TableRef table = create == null ? null : create.getTarget();
        if (table == null || StringUtil.isNullOrEmpty(table.getName())) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "CREATE TABLE needs a table name.");
        }
        if (create.getColumns() == null || create.getColumns().isEmpty()) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "CREATE TABLE [{0}] needs at least one column.", table.getName());
        }
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        if (create.isIfNotExists()) {
            sb.append("IF NOT EXISTS ");
        }
        sb.append(tableName(table)).append(" (");
        StringBuilder keys = new StringBuilder();
        boolean first = true;
        for (ColumnDefinition col : create.getColumns()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            // The type text is written as given, unquoted.
            sb.append(quote(col.getName())).append(' ').append(col.dataType);
            // Key columns always get NOT NULL, even when the definition allows null.
            if (!col.isNullable() || col.primaryKey) {
                sb.append(" NOT NULL");
            }
            if (!StringUtil.isNullOrEmpty(col.autoIncrement)) {
                // The identity clause text goes verbatim after NOT NULL.
                sb.append(' ').append(col.autoIncrement);
            }
            if (col.primaryKey) {
                // Key columns are listed in column order, so several make one composite key.
                keys.append(keys.length() > 0 ? ", " : "").append(quote(col.getName()));
            }
        }
        if (keys.length() > 0) {
            // For example, with quoting left out: CREATE TABLE t (a INT NOT NULL, b TEXT, PRIMARY
            // KEY (a)).
            sb.append(", PRIMARY KEY (").append(keys).append(')');
        }
        return sb.append(')').toString();
    }

    private String tableName(ItemDescriptor table) {
        StringBuilder sb = new StringBuilder();
        // The catalog needs a dialect that supports it. The schema is kept when no dialect is set,
        // so without a dialect the catalog is dropped and the schema is not.
        if (table.getCatalog() != null && dialect != null && dialect.supportsCatalogs()) {
            sb.append(quote(table.getCatalog())).append('.');
        }
        if (table.getSchema() != null && (dialect == null || dialect.supportsSchemas())) {
            sb.append(quote(table.getSchema())).append('.');
        }
        return sb.append(quote(table.getName())).toString();
    }

    private String quote(String name) {
        return dialect == null ? ParserUtils.quoteName(name) : dialect.quoteName(name);
    }
}
