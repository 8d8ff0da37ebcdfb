package NorvaNo;

import java.util.List;

/**
 * A database the driver writes to: the cache of CACHE and AutoCache, the destination of
 * REPLICATE. It runs statements written in its dialect, in transactions when asked to, for the
 * connection whose properties name it. {@link JdbcTarget} reaches it over JDBC.
 */
public abstract class Target {
    /**
     * Its properties, such as CacheSchema, decide where tables are written.
     */
    private final ConnectionBase source;

    protected Target(ConnectionBase source) {
        this.source = source;
    }

    /** The connection whose properties name the target. */
    public ConnectionBase getConnection() {
        return source;
    }

    /** The JDBC driver class of the target. */
    public abstract String getDriverName();

    /** The target as logs and sys_syncstatus name it (its URL). */
    public abstract String getTableName();

    /** The SQL dialect of the target. */
    public abstract AbstractDialect getDialect() throws Exception;

    public abstract boolean isAutoCommit() throws Exception;

    public abstract void setAutoCommit(boolean autoCommit) throws Exception;

    public abstract void commitTransaction() throws Exception;

    public abstract void rollbackTransaction() throws Exception;

    /**
     * Runs a statement that gives no rows, the values bound to its ? parameters in order, and
     * gives the number of rows it changed.
     */
    public abstract int executeUpdate(String sql, List<Object> params) throws Exception;

    /** True when the target has the table. */
    public abstract boolean tableExists(ItemDescriptor table) throws Exception;

    /** Closes the connection to the target; the next statement opens a new one. */
    public abstract void disconnect() throws Exception;

    /** The table's name as the target's statements write it: quoted, with its schema ({@link #schemaOf}). */
    public String formatTableName(ItemDescriptor table) throws Exception {
        AbstractDialect dialect = getDialect();
        StringBuilder sb = new StringBuilder();
        // A catalog is written only when the dialect has catalogs; otherwise it is dropped.
        if (table.getCatalog() != null && dialect.supportsCatalogs()) {
            sb.append(dialect.quoteName(table.getCatalog())).append('.');
        }
        String schema = schemaOf(table);
        if (schema != null) {
            sb.append(dialect.quoteName(schema)).append('.');
        }
        return sb.append(dialect.quoteName(table.getName())).toString();
    }

    /**
     * The schema of a table in the target: the one its name gives, else the connection's
     * CacheSchema (which must exist); null, the target's default schema, when neither is set
     * or the target has no schemas.
     */
    public String schemaOf(ItemDescriptor table) throws Exception {
        // The schema in the table's name wins over CacheSchema, and an empty schema counts as not
        // set. For example, with no schema in the name and CacheSchema "cache", table Orders is
        // written as the quoted cache, a dot, then the quoted Orders.
        String schema = StringUtil.isNullOrEmpty(table.getSchema()) ? getConnection().getProperty("CacheSchema") : table.getSchema();
        // A target without schemas gets null even when a schema is set, so formatTableName writes
        // none.
        return StringUtil.isNullOrEmpty(schema) || !getDialect().supportsSchemas() ? null : schema;
    }
}
