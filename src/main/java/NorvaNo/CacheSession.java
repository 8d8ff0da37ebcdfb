/*
 * Sits in the session chain and routes each statement: requests without a statement and procedure
 * calls pass straight on, CACHE and REPLICATE go to copy, SELECT goes to select, and data changes
 * run on the cache's tables only when Offline. copy reads the query's rows through a new session
 * from the connection, writes them with write or replicate, and records the outcome of each write
 * in sys_syncstatus through recordStatus. select records its successful AutoCache writes the same
 * way. CacheChecker reads those status rows to decide whether a later SELECT is answered from the
 * cache. Writes to the target run in a transaction, with the target's auto-commit mode saved first
 * and restored afterwards.
 */
package NorvaNo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The link of the session chain that joins the driver to its cache database ({@link JdbcTarget}):
 * it runs CACHE and REPLICATE ({@link ReplicateStatement}), answers sys_syncstatus, gives the rows
 * of a table from the cache instead of the source when {@link CacheChecker} says so (Offline, or
 * AutoCache with a fresh copy), copies the rows a SELECT reads to the cache when AutoCache is on,
 * and, when Offline, runs INSERT, UPDATE, DELETE, UPSERT and MERGE on the cache's tables. It sits
 * between {@link DefaultSession}, which applies the query to the rows, and the source's links.
 */
public class CacheSession extends SessionBase implements ConnectionSession {
    /** True while this link runs the query of a CACHE or REPLICATE, whose rows it writes itself. */
    private boolean copying;

    public CacheSession(ConnectionBase connection, Session next) {
        super(connection, next);
    }

    @Override
    public Connection2 getConnection() {
        return connection.getConnection();
    }

    /**
     * Looked up from the connection at each call; close releases it through JdbcTarget.release.
     */
    private JdbcTarget getTarget() {
        return JdbcTarget.of(connection);
    }

    @Override
    public Result execute(BulkCursor cursor, Parameters parameters, int options) throws Exception {
        QueryRequest request = cursor.getRequest();
        SqlStatement statement = request == null ? null : request.getStatement();
        // A request without a statement, or a procedure call, bypasses the cache; when request is
        // null, statement is null too, so getKind is never reached on null.
        if (statement == null || request.getKind() == QueryRequest.PROCEDURE) {
            return super.execute(cursor, parameters, options);
        }
        if (statement.getStatement() instanceof ReplicateStatement) {
            return copy((ReplicateStatement) statement.getStatement());
        }
        if (statement.getStatement() instanceof CacheClause) {
            // CACHE table copies the whole table, as CACHE table SELECT * FROM table does
            String name = ((CacheClause) statement.getStatement()).getCacheName();
            if (name == null) {
                throw ExceptionHelper.create(ErrorCategory.STMT, "The cache database does not take [{0}].",
                                             statement.getQueryText());
            }
            // The name is quoted before it goes back into SQL text so that the re-parse reads it
            // as one identifier.
            String table = ParserUtils.quoteName(name);
            return copy((ReplicateStatement) SqlStatement.parse("CACHE " + table + " SELECT * FROM " + table).getStatement());
        }
        // The checker reads Offline and AutoCache from the connection each time it is asked, so a
        // change of those settings applies to the next statement.
        CacheChecker checker = new CacheChecker(connection, parameters);
        switch (statement.getType()) {
            case SELECT:
                return select(cursor, parameters, options, statement, checker);
            case INSERT:
            case UPDATE:
            case DELETE:
            case UPSERT:
            case MERGE:
                // Offline: the statement runs on the cache's table and only its affected-row count
                // is returned; the next link, and so the source, is not called.
                if (checker.isOffline()) {
                    int count = new TargetStatement(getTarget()).execute(statement.getStatement());
                    return new ProtocolStep(connection, null).withCount(count).build();
                }
                return super.execute(cursor, parameters, options);
            default:
                return super.execute(cursor, parameters, options);
        }
    }

    private Result select(BulkCursor cursor, Parameters parameters, int options, SqlStatement statement,
                          CacheChecker checker) throws Exception {
        QueryBuilder query = statement.getSelect();
        TableRef table = query == null ? null : query.getTable();
        // The status table is answered from the cache before Offline or AutoCache is checked.
        if (table != null && SyncStatusReader.TABLE.equalsIgnoreCase(table.getName())) {
            return new SyncStatusTable().read(this, query, parameters);
        }
        if (checker.needsRewrite(statement)) {
            ItemDescriptor cached = ItemDescriptor.builder(table.getName()).build();
            // A table that needsSchemaFill reports is refused with an error rather than read from
            // the source.
            if (SchemaChecks.needsSchemaFill(this, cached)) {
                throw ExceptionHelper.create(ErrorCategory.STMT, "The table [{0}] is not in the cache.", table.getName());
            }
            connection.log(2, LogCategory.CACHE, "Reading [{0}] from the cache.", new Object[] {table.getName()});
            // All rows of the cached table are returned here; this link does not filter them.
            return getTarget().readTable(cached);
        }
        Result rows = super.execute(cursor, parameters, options);
        // No AutoCache copy is made while copy is reading its source, with AutoCache off, without
        // rows, or when the SELECT reads no plain named table (a subquery or nested table).
        if (copying || !checker.isAutoCache() || rows == null || table == null || table.getName() == null
                || table.getSubquery() != null || table.getNested() != null) {
            return rows;
        }
        // AutoCache: the rows go to the caller and to the cache's copy of the table
        Column[] columns = rows.getColumns();
        // readAll drains and closes the source result, so the rows are held in memory and replayed
        // to the caller through toResult.
        List<Object[]> data = readAll(rows);
        try {
            ItemDescriptor dest = ItemDescriptor.builder(table.getName()).build();
            // With refresh true, a cache table without a primary key is cleared before the merge,
            // so reading a keyless table of 3 rows twice leaves 3 rows, not 6; with a key, rows
            // merge by key.
            int count = write(getTarget(), dest, columns, data, new ValueContext(), true);
            // The ReplicateId is the table name, which is what CacheChecker matches when it later
            // judges the copy fresh.
            recordStatus(dest.getName(), table.getName(), "SELECT * FROM " + ParserUtils.quoteName(table.getName()),
                         "SUCCESS", "", count, "AutoCache");
        } catch (Exception e) {
            connection.log(1, LogCategory.CACHE, "AutoCache of [{0}] failed: {1}",
                           new Object[] {table.getName(), StringUtil.messageOf(e)});
        }
        return toResult(columns, data);
    }

    /** Runs a CACHE or REPLICATE statement; the result tells the number of rows written. */
    private Result copy(ReplicateStatement statement) throws Exception {
        TableRef dest = statement.getDestination();
        QueryBuilder select = statement.getSelect();
        if (dest == null || select == null) {
            throw ExceptionHelper.create(ErrorCategory.STMT, "{0} needs a destination table or a query with a table.",
                                         statement.isReplicate() ? "REPLICATE" : "CACHE");
        }
        // Empty when the query has no table; the source name and SQL text go into the status row.
        String source = select.getTable() == null ? "" : select.getTable().getName();
        String query = ParserUtils.toSql(select);
        Column[] columns;
        List<Object[]> data;
        // The query runs through a new session from the connection, with empty parameters.
        Session head = connection.openSession(false);
        BulkCursor inner = head.prepare(new QueryRequest(new SqlStatement(select), new Parameters(), null, null));
        // copying is cleared and the inner cursor closed in finally, whether or not reading
        // succeeds; a read failure is thrown before any status row is written.
        copying = true;
        try {
            Result rows = head.execute(inner, new Parameters(), 0);
            columns = rows.getColumns();
            data = readAll(rows);
        } finally {
            copying = false;
            inner.close();
        }
        ItemDescriptor table = ItemDescriptor.builder(dest.getCatalog(), dest.getSchema(), dest.getName()).build();
        JdbcTarget target = getTarget();
        int count;
        // Labels the status row; e.g. a REPLICATE of an existing table without DROP EXISTING gives
        // "REPLICATE; backup " plus the backup table's name.
        String other = statement.isReplicate() ? "REPLICATE" : "CACHE";
        try {
            if (statement.isReplicate()) {
                // Checked before replicate runs, since replicate may drop or back up the table and
                // then create it anew.
                boolean existed = target.tableExists(table);
                count = replicate(target, table, columns, data, statement.getOptions());
                if (existed && !statement.getOptions().isOptionSet(ValueContext.DROP_EXISTING)) {
                    other = "REPLICATE; backup " + BackupTableTask.backupNameOf(table).getName();
                }
            } else {
                count = write(target, table, columns, data, statement.getOptions(), false);
            }
        } catch (Exception e) {
            // A write failure is recorded as FAILED with its message and 0 rows, then thrown on.
            recordStatus(table.getName(), source, query, "FAILED", StringUtil.messageOf(e), 0, other);
            throw e;
        }
        recordStatus(table.getName(), source, query, "SUCCESS", "", count, other);
        connection.log(2, LogCategory.CACHE, "{0} wrote {1} rows to [{2}].", new Object[] {other, count, table.getName()});
        // The result carries only the count of rows written.
        return new ProtocolStep(connection, null).withCount(count).build();
    }

    /**
     * Writes rows to a table of the target, making it when missing (or anew with DROP EXISTING).
     * With TRUNCATE, or for AutoCache when the table has no key, the old rows go first; otherwise
     * rows replace those with the same key and the others are added.
     */
    private int write(JdbcTarget target, ItemDescriptor table, Column[] columns, List<Object[]> data,
                      ValueContext options, boolean refresh) throws Exception {
        boolean exists = target.tableExists(table);
        // DROP EXISTING drops the table so that createTable makes it anew from the source columns.
        if (exists && options.isOptionSet(ValueContext.DROP_EXISTING)) {
            TableOps.dropTable(target, table);
            exists = false;
        }
        if (!exists) {
            target.createTable(table, columns);
        }
        // SCHEMA_ONLY stops after the table is made or found, writing no rows and returning 0.
        if (options.isOptionSet(ValueContext.SCHEMA_ONLY)) {
            return 0;
        }
        // Key flags come from the target table, so the merge matches rows on the target's primary
        // key rather than on the source columns' flags.
        Column[] keyed = withTargetKeys(target, table, columns);
        boolean hasKey = false;
        for (Column c : keyed) {
            hasKey |= c.isKey();
        }
        boolean autoCommit = target.isAutoCommit();
        // The clear and the merge share one transaction: a failed merge rolls the clear back as
        // well, and the saved auto-commit mode is put back in finally.
        target.setAutoCommit(false);
        try {
            // The old rows go for TRUNCATE, or for an AutoCache refresh when withTargetKeys marked
            // no key column.
            if (options.isOptionSet(ValueContext.TRUNCATE) || (refresh && !hasKey)) {
                target.clearTable(table);
            }
            int count = target.mergeRows(table, keyed, data);
            target.commitTransaction();
            return count;
        } catch (Exception e) {
            target.rollbackTransaction();
            throw e;
        } finally {
            TableOps.setAutoCommit(target, autoCommit);
        }
    }

    /**
     * Writes a table anew: an existing one is backed up first ({@link TableBackup}) and put back
     * when the new one cannot be written; the backup stays until the next REPLICATE of the table.
     */
    private int replicate(JdbcTarget target, ItemDescriptor table, Column[] columns, List<Object[]> data,
                          ValueContext options) throws Exception {
        boolean exists = target.tableExists(table);
        // Keys are taken from the existing table before it is dropped or backed up, so the table
        // made anew keeps its primary key; a new table takes the source columns as they are.
        Column[] keyed = exists ? withTargetKeys(target, table, columns) : columns;
        TableBackup backup = null;
        if (exists && options.isOptionSet(ValueContext.DROP_EXISTING)) {
            TableOps.dropTable(target, table);
        } else if (exists) {
            backup = new TableBackup(target, true, connection.getTransport());
            backup.execute(table, options);
        }
        boolean autoCommit = target.isAutoCommit();
        try {
            target.createTable(table, keyed);
            if (options.isOptionSet(ValueContext.SCHEMA_ONLY)) {
                return 0;
            }
            // Auto-commit is turned off only after createTable, so the transaction holds just the
            // inserts.
            target.setAutoCommit(false);
            int count = target.insertRows(table, keyed, data);
            target.commitTransaction();
            return count;
        } catch (Exception e) {
            target.rollbackTransaction();
            // Auto-commit is restored before the backup is handled: when no table of the name is
            // left, the backup is renamed back to it; otherwise the backup is dropped.
            TableOps.setAutoCommit(target, autoCommit);
            if (backup != null) {
                if (!target.tableExists(table)) {
                    TableOps.renameTable(target, BackupTableTask.backupNameOf(table), table);
                } else {
                    backup.dropBackup(table);
                }
            }
            throw e;
        } finally {
            TableOps.setAutoCommit(target, autoCommit);
        }
    }

    /** The columns, each marked as a key exactly when it is one of the target table's primary key. */
    private static Column[] withTargetKeys(JdbcTarget target, ItemDescriptor table, Column[] columns) throws Exception {
        if (!target.tableExists(table)) {
            return columns;
        }
        Column[] existing = target.getColumns(table);
        Column[] out = new Column[columns.length];
        for (int i = 0; i < columns.length; i++) {
            boolean key = false;
            // Names match case-insensitively, so a source column id is a key when the target's key
            // column is ID.
            for (Column e : existing) {
                key |= e.isKey() && e.getName().equalsIgnoreCase(columns[i].getColumnName());
            }
            Column c = columns[i];
            // Each column is rebuilt with its position and the table's name, keeping the source
            // type, size, digits and radix; only the key flag comes from the target.
            out[i] = new ColumnDefinition(i, null, null, table.getName(), c.getColumnName(), c.getDataType(),
                                          c.getDataType(), c.getColumnSize(), c.getDecimalDigits(), c.getRadix(),
                                          false, false, false, !key, false, key, false, null, null, null);
        }
        return out;
    }

    /** Records a run in the target's sys_syncstatus table, replacing the table's earlier row. */
    private void recordStatus(String replicateId, String source, String query, String status, String info,
                              int affected, String other) throws Exception {
        JdbcTarget target = getTarget();
        ItemDescriptor table = ItemDescriptor.builder(SyncStatusReader.TABLE).build();
        Column[] columns = new SyncStatusTable().getColumns();
        // The status table is made on first use with the SyncStatusTable columns.
        if (!target.tableExists(table)) {
            target.createTable(table, columns);
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        AbstractDialect d = target.getDialect();
        // The earlier row with the same ReplicateId is deleted before the new one is inserted, so
        // the table keeps one row per ReplicateId written here.
        target.executeUpdate("DELETE FROM " + target.formatTableName(table) + " WHERE "
                             + d.quoteName("ReplicateId") + " = ?", Arrays.<Object>asList(replicateId));
        List<Object[]> row = new ArrayList<Object[]>();
        // Values follow the order of the SyncStatusTable columns; both time columns get the same
        // moment, and a null info becomes an empty string.
        row.add(new Object[] {replicateId, source, target.getTableName(), query, now, now, status,
                              info == null ? "" : info, affected, other});
        target.insertRows(table, columns, row);
    }

    private static List<Object[]> readAll(Result rows) throws Exception {
        List<Object[]> data = new ArrayList<Object[]>();
        try {
            Column[] columns = rows.getColumns();
            // Null columns give zero-length rows, one per row of the result; the result is closed
            // in finally even when reading fails.
            int n = columns == null ? 0 : columns.length;
            while (rows.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rows.getValue(i);
                }
                data.add(row);
            }
        } finally {
            rows.close();
        }
        return data;
    }

    private Result toResult(Column[] columns, List<Object[]> data) throws Exception {
        // Each row becomes a Vector, the form withColumns takes.
        Vector<Vector> rows = new Vector<Vector>(data.size());
        for (Object[] row : data) {
            rows.add(new Vector<Object>(Arrays.asList(row)));
        }
        return new ProtocolStep(connection, null).withColumns(columns, rows).build();
    }

    /** When Offline, the tables are the cache's (but for its sync status table). */
    @Override
    public ResultTable[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
        if (!new CacheChecker(connection, null).isOffline()) {
            return super.getTables(catalog, schema, table, types);
        }
        List<ResultTable> out = new ArrayList<ResultTable>();
        for (String name : getTarget().getTableNames()) {
            // The table argument is an exact, case-insensitive name, not a pattern; types without
            // TABLE, e.g. only VIEW, give no tables.
            if (!SyncStatusReader.TABLE.equalsIgnoreCase(name) && (table == null || table.equalsIgnoreCase(name))
                    && (types == null || Arrays.asList(types).contains("TABLE"))) {
                // Each table is listed under the connection's default catalog and schema; the
                // catalog and schema arguments are not used.
                out.add(new ResultTable(connection.getDefaultCatalog(), connection.getDefaultSchema(), name, "TABLE",
                                        null, null, false, null));
            }
        }
        return out.toArray(new ResultTable[0]);
    }

    /** When Offline, the columns of a table the cache has are the cache's. */
    @Override
    public Column[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        // Applies only when Offline and the cache has the table; the column argument is an exact,
        // case-insensitive name. Otherwise the columns come from the next link.
        if (table != null && new CacheChecker(connection, null).isOffline()) {
            ItemDescriptor cached = ItemDescriptor.builder(table).build();
            if (getTarget().tableExists(cached)) {
                List<Column> out = new ArrayList<Column>();
                for (Column c : getTarget().getColumns(cached)) {
                    if (column == null || column.equalsIgnoreCase(c.getName())) {
                        out.add(c);
                    }
                }
                return out.toArray(new Column[0]);
            }
        }
        return super.getColumns(catalog, schema, table, column);
    }

    @Override
    public void close() throws Exception {
        try {
            // The cache target is released even when closing the rest of the chain fails.
            super.close();
        } finally {
            JdbcTarget.release(connection);
        }
    }
}
