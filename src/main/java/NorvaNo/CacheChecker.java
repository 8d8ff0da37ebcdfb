package NorvaNo;

/**
 * Decides where the rows of a query come from: from the cache database instead of the source
 * when the connection is Offline, or when AutoCache is on and the cached copy of the table was
 * written less than CacheTolerance seconds ago (600 when not set), as its sys_syncstatus row
 * tells.
 */
class CacheChecker {
    private final HttpConnection connection;
    private final Parameters parameters;

    CacheChecker(HttpConnection connection, Parameters parameters) {
        this.connection = connection;
        this.parameters = parameters;
    }

    /** True when the connection reads only the cache (Offline). */
    boolean isOffline() {
        // Both settings default to off.
        return connection.getBoolSetting("Offline", false);
    }

    /** True when the tables SELECT reads are copied to the cache (AutoCache). */
    boolean isAutoCache() {
        return connection.getBoolSetting("AutoCache", false);
    }

    /**
     * True when the statement is a SELECT of a table whose rows are read from the cache rather
     * than from the source.
     */
    boolean needsRewrite(SqlStatement statement) throws Exception {
        // Procedures and every statement other than SELECT always go to the source.
        if (statement == null || statement.getType() != StatementType.SELECT || statement.isProcedure()) {
            return false;
        }
        TableRef table = statement.getSelect() == null ? null : statement.getSelect().getTable();
        // Only a plain named table can be read from the cache; subqueries and nested references
        // cannot.
        if (table == null || table.getName() == null || table.getSubquery() != null || table.getNested() != null) {
            return false;
        }
        // Offline skips the freshness check; CacheSession.select fails when the cached table is
        // missing.
        if (isOffline()) {
            return true;
        }
        return isAutoCache() && isFresh(table.getName());
    }

    /** True when the cached copy of the table was written within CacheTolerance seconds. */
    private boolean isFresh(String table) throws Exception {
        // Seconds become milliseconds, so 600 gives 600000. The 1000L keeps the product from
        // overflowing an int.
        long tolerance = connection.getInt("CacheTolerance", 600) * 1000L;
        SyncStatusReader status = SyncStatusReader.open(connection.getConnection(), JdbcTarget.of(connection));
        // The first matching SUCCESS row decides; later rows are not looked at.
        while (status.next()) {
            if (table.equalsIgnoreCase(status.getReplicateId()) && "SUCCESS".equalsIgnoreCase(status.getStatus())
                    && status.getLastRunTime() != null) {
                long age = System.currentTimeMillis() - status.getLastRunTime().getTimeInMillis();
                // A run time in the future counts as stale. The cached table must also still
                // exist.
                return age >= 0 && age < tolerance && SchemaChecks.hasTable(JdbcTarget.of(connection), table);
            }
        }
        return false;
    }
}
