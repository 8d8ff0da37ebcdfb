package NorvaNo;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * A target database reached over JDBC, named by the connection's cache properties: CacheDriver
 * (the JDBC driver class) and CacheConnection (its URL), or else a SQLite file in the
 * CacheLocation folder. It creates tables from the columns of a result, writes rows (inserted, or
 * merged into the existing rows by the key columns) and reads tables back as results.
 */
public class JdbcTarget extends Target {
    /** The name of the SQLite file in the CacheLocation folder. */
    static final String CACHE_FILE = "REST.db";

    /**
     * This is keyed by identity of the settings object. Connections sharing that object share a
     * target, while equal but distinct settings get separate ones.
     */
    private static final Map<Object, JdbcTarget> TARGETS = new IdentityHashMap<Object, JdbcTarget>();

    private Connection jdbc;
    private AbstractDialect dialect;

    public JdbcTarget(ConnectionBase connection) {
        super(connection);
    }

    /** The target of a connection, shared by every view and statement of the connection. */
    public static JdbcTarget of(ConnectionBase owner) {
        // Lookup and create sit under one lock, so two threads cannot make two targets for one
        // settings object.
        synchronized (TARGETS) {
            JdbcTarget target = TARGETS.get(owner.settings);
            if (target == null) {
                target = create(owner);
                TARGETS.put(owner.settings, target);
            }
            return target;
        }
    }

    /**
     * A new target for the connection, of the class its CacheDriver names: the targets that are
     * drivers of other products (AlloyDB, Sybase, Sage Intacct, Dynamics 365, Dynamics CRM) have
     * classes of their own; any other driver is a plain JDBC target.
     */
    static JdbcTarget create(ConnectionBase owner) {
        String driver = owner.getProperty("CacheDriver");
        // The first match wins, so the order of these checks matters.
        if (AlloyDbDriverInfo.isAlloyDbUrl(driver)) {
            return new AlloyDbDriverInfo(owner);
        }
        if (SybaseDialect.isSybaseUrl(driver)) {
            return new SybaseDialect(owner);
        }
        if (SageIntacctDialect.isSageIntacct(driver)) {
            return new SageIntacctDialect(owner);
        }
        if (Dynamics365Connection.acceptsUrl(driver)) {
            return new Dynamics365Connection(owner);
        }
        if (DynamicsCrmDatabase.isDynamicsCrmUrl(driver)) {
            return new DynamicsCrmDatabase(owner);
        }
        return new JdbcTarget(owner);
    }

    /** Closes and forgets the target of a connection, if it has one open. */
    public static void release(ConnectionBase owner) throws Exception {
        JdbcTarget target;
        synchronized (TARGETS) {
            // The target is removed under the lock but closed outside it, so a slow close does not
            // hold up other connections.
            target = TARGETS.remove(owner.settings);
        }
        if (target != null) {
            target.disconnect();
        }
    }

    /**
     * The JDBC driver class: CacheDriver; else the one of CacheConnection's URL; else SQLite's.
     */
    @Override
    public String getDriverName() {
        String driver = getConnection().getProperty("CacheDriver");
        if (!StringUtil.isNullOrEmpty(driver)) {
            return driver.trim();
        }
        String url = getConnection().getProperty("CacheConnection");
        // With CacheDriver empty, only these URL prefixes pick a driver; any other URL falls
        // through to SQLite's.
        if (url != null && url.startsWith("jdbc:postgresql:")) {
            return "org.postgresql.Driver";
        }
        if (url != null && url.startsWith("jdbc:derby:")) {
            return "org.apache.derby.jdbc.EmbeddedDriver";
        }
        return "org.sqlite.JDBC";
    }

    /**
     * The URL of the target: CacheConnection; else the SQLite file in the CacheLocation folder,
     * which is made when missing.
     */
    protected String getUrl() throws Exception {
        String url = getConnection().getProperty("CacheConnection");
        if (!StringUtil.isNullOrEmpty(url)) {
            return url.trim();
        }
        // An existing folder is used as is. A missing one is made with its parents, and failing
        // that is an error.
        File folder = new File(ConnectionConfig.resolvePath(getConnection().getProperty("CacheLocation")));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw ExceptionHelper.create(ErrorCategory.CORE, "The cache folder [{0}] cannot be made.", folder.getPath());
        }
        // For example, CacheLocation resolving to /data/cache gives
        // jdbc:sqlite:/data/cache/REST.db.
        return "jdbc:sqlite:" + new File(folder, CACHE_FILE).getPath();
    }

    @Override
    public String getTableName() {
        try {
            // This name labels log entries. When the URL can't be made, for example because the
            // folder can't be created, the driver name stands in.
            return getUrl();
        } catch (Exception e) {
            return getDriverName();
        }
    }

    /**
     * The dialect of the target, by its driver class; the URL, user and settings of the
     * connection do not change it.
     */
    protected AbstractDialect openConnection(String url, String user, HashMap<String, String> params) throws Exception {
        return AbstractDialect.forDriver(getDriverName());
    }

    @Override
    public synchronized AbstractDialect getDialect() throws Exception {
        if (dialect == null) {
            // The dialect is kept for the target's life; disconnect does not reset it.
            dialect = openConnection(getUrl(), null, new HashMap<String, String>());
        }
        return dialect;
    }

    /** The open JDBC connection, opened on first use. */
    public synchronized Connection open() throws Exception {
        // This also reopens when the connection was closed elsewhere, and configure runs again for
        // each new connection.
        if (jdbc == null || jdbc.isClosed()) {
            String url = getUrl();
            AbstractDialect d = getDialect();
            jdbc = d.connect(url, JdbcTarget.class.getClassLoader(), new Properties());
            getConnection().log(2, LogCategory.CACHE.forTarget(url), "Connected to the target {0}.", new Object[] {url});
            // This runs before the connection is returned, so subclass settings apply to it from
            // the first statement.
            configure(true);
        }
        return jdbc;
    }

    /** The JDBC connection, once {@link #open()} opened it; null before. */
    protected Connection getJdbcConnection() {
        return jdbc;
    }

    /**
     * Called when a connection to the target was opened (isNew true): targets with settings of
     * their own set them up here.
     */
    protected void configure(boolean isNew) throws Exception {
    }

    /** What the target takes: every statement, standard SQL types. */
    public ConnectionInfo getConnectionInfo() {
        return new ConnectionInfo();
    }

    /**
     * True when the target's column type is an unsigned integer type, whose values need the next
     * larger signed type when read.
     */
    protected boolean isUnsigned(String dataType) {
        return false;
    }

    @Override
    public synchronized void disconnect() throws Exception {
        Connection c = jdbc;
        // The field is cleared before closing, so a failing close still leaves the target able to
        // reopen.
        jdbc = null;
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    @Override
    public boolean isAutoCommit() throws Exception {
        return open().getAutoCommit();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        open().setAutoCommit(autoCommit);
    }

    @Override
    public void commitTransaction() throws Exception {
        Connection c = open();
        // Commit and rollback are skipped in auto-commit mode, where JDBC would throw.
        if (!c.getAutoCommit()) {
            c.commit();
        }
    }

    @Override
    public void rollbackTransaction() throws Exception {
        Connection c = open();
        if (!c.getAutoCommit()) {
            c.rollback();
        }
    }

    @Override
    public int executeUpdate(String sql, List<Object> params) throws Exception {
        getConnection().log(3, LogCategory.CACHE.forTarget(getTableName()), "Executing on the target: {0}", new Object[] {sql});
        try (PreparedStatement ps = open().prepareStatement(sql)) {
            // With no types, each value is converted with Types.OTHER, and nulls are sent as
            // VARCHAR.
            bind(ps, params, null);
            return ps.executeUpdate();
        }
    }

    /** Runs a query and gives all its rows, typed by the result's column types. */
    public Result executeQuery(String sql, List<Object> params) throws Exception {
        getConnection().log(3, LogCategory.CACHE.forTarget(getTableName()), "Querying the target: {0}", new Object[] {sql});
        try (PreparedStatement ps = open().prepareStatement(sql)) {
            bind(ps, params, null);
            try (ResultSet rs = ps.executeQuery()) {
                Column[] columns = describe(rs.getMetaData(), null);
                Vector<Vector> rows = new Vector<Vector>();
                // Every row is read into memory before the result is returned.
                while (rs.next()) {
                    Vector<Object> row = new Vector<Object>(columns.length);
                    for (int i = 0; i < columns.length; i++) {
                        row.add(readValue(rs, i + 1, columns[i].getDataType()));
                    }
                    rows.add(row);
                }
                return new ProtocolStep(getConnection(), null).withColumns(columns, rows).build();
            }
        }
    }

    /** The rows of a table of the target. */
    public Result readTable(ItemDescriptor table) throws Exception {
        return executeQuery("SELECT * FROM " + formatTableName(table), Collections.emptyList());
    }

    @Override
    public boolean tableExists(ItemDescriptor table) throws Exception {
        return findTable(open().getMetaData(), table) != null;
    }

    /** The names of the target's tables, in the cache schema when one is set. */
    public List<String> getTableNames() throws Exception {
        List<String> names = new ArrayList<String>();
        // The empty descriptor serves only to get the cache schema.
        try (ResultSet rs = open().getMetaData().getTables(null, schemaOf(ItemDescriptor.builder("").build()), null, new String[] {"TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        return names;
    }

    /** The table's name as the target's metadata spells it, or null when it has no such table. */
    private String[] findTable(DatabaseMetaData md, ItemDescriptor table) throws Exception {
        try (ResultSet rs = md.getTables(null, schemaOf(table), null, new String[] {"TABLE"})) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                // The match is exact and case-sensitive, so a table stored in another case is not
                // found.
                if (name != null && name.equals(table.getName())) {
                    return new String[] {rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), name};
                }
            }
        }
        return null;
    }

    /** The columns of a table of the target, its primary key columns marked as keys. */
    public Column[] getColumns(ItemDescriptor table) throws Exception {
        Connection c = open();
        String[] found = findTable(c.getMetaData(), table);
        List<String> keys = new ArrayList<String>();
        // Without a found table there are no keys, and the query below fails if the table is
        // missing.
        if (found != null) {
            try (ResultSet rs = c.getMetaData().getPrimaryKeys(found[0], found[1], found[2])) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + formatTableName(table) + " WHERE 1 = 0")) {
            return describe(rs.getMetaData(), keys);
        }
    }

    private Column[] describe(ResultSetMetaData md, List<String> keys) throws SQLException {
        Column[] columns = new Column[md.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            String name = md.getColumnLabel(i + 1);
            int type = md.getColumnType(i + 1);
            if (isUnsigned(md.getColumnTypeName(i + 1))) {
                // Unsigned types widen one step, since 4294967295, the top unsigned INT, exceeds
                // int but fits long.
                type = type == Types.BIGINT ? Types.DECIMAL : type == Types.INTEGER ? Types.BIGINT
                        : type == Types.SMALLINT || type == Types.TINYINT ? Types.INTEGER : type;
            }
            int size = md.getPrecision(i + 1);
            // Keys are matched to column labels case-sensitively.
            boolean key = keys != null && keys.contains(name);
            // A precision of 0 or less takes the default size, a negative scale becomes 0, and key
            // columns are never nullable.
            columns[i] = new ColumnDefinition(i, null, null, md.getTableName(i + 1), name, type, type,
                                              size <= 0 ? BaseMetadataProvider.DEFAULT_SIZE : size,
                                              Math.max(0, md.getScale(i + 1)), 10, false, false, false,
                                              !key && md.isNullable(i + 1) != ResultSetMetaData.columnNoNulls,
                                              false, key, md.isAutoIncrement(i + 1), null, null, null);
        }
        return columns;
    }

    /**
     * Creates a table with the given columns (named by their label), typed by the target's type
     * table; the key columns make its primary key.
     */
    public void createTable(ItemDescriptor table, Column[] columns) throws Exception {
        AbstractDialect d = getDialect();
        CreateTableStatement create = new CreateTableStatement(d.getScriptContext());
        create.setTarget(TableRef.of(table.getCatalog(), schemaOf(table), table.getName()).build());
        CloneableList<ColumnDefinition> defs = new CloneableList<ColumnDefinition>();
        for (Column c : columns) {
            ColumnDefinition def = new ColumnDefinition(c.getColumnName(), c.getDataType(), c.getColumnSize());
            // The SQL type is mapped to the dialect's type before its name is looked up in the
            // type table.
            def.dataType = d.getTypeInfo().getTypeName(d.mapSqlType(c.getDataType()), c.getColumnSize(), c.getDecimalDigits());
            def.primaryKey = c.isKey();
            defs.add(def);
        }
        create.setColumns(defs);
        executeUpdate(d.buildCreateTable(new SqlStatement(create)), Collections.emptyList());
    }

    /** Deletes all rows of a table. */
    public int clearTable(ItemDescriptor table) throws Exception {
        return executeUpdate("DELETE FROM " + formatTableName(table), Collections.emptyList());
    }

    /**
     * Inserts rows into a table; each row holds one value for each of the columns, which name the
     * table's columns by their label.
     */
    public int insertRows(ItemDescriptor table, Column[] columns, List<Object[]> rows) throws Exception {
        // With no rows, no statement is prepared and nothing is logged.
        if (rows.isEmpty()) {
            return 0;
        }
        AbstractDialect d = getDialect();
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        // Types are mapped once and reused for every row.
        int[] types = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            cols.append(i > 0 ? ", " : "").append(d.quoteName(columns[i].getColumnName()));
            marks.append(i > 0 ? ", ?" : "?");
            types[i] = d.mapSqlType(columns[i].getDataType());
        }
        String sql = "INSERT INTO " + formatTableName(table) + " (" + cols + ") VALUES (" + marks + ")";
        getConnection().log(3, LogCategory.CACHE.forTarget(getTableName()), "Inserting {0} rows: {1}", new Object[] {rows.size(), sql});
        int count = 0;
        try (PreparedStatement ps = open().prepareStatement(sql)) {
            for (Object[] row : rows) {
                List<Object> values = new ArrayList<Object>(row.length);
                Collections.addAll(values, row);
                // Each row needs exactly one value per column, since a longer row runs past the
                // types array.
                bind(ps, values, types);
                if (d.supportsBatchInsert()) {
                    ps.addBatch();
                } else {
                    count += ps.executeUpdate();
                }
            }
            if (d.supportsBatchInsert()) {
                for (int n : ps.executeBatch()) {
                    // A negative count, such as SUCCESS_NO_INFO, counts as one row.
                    count += n >= 0 ? n : 1;
                }
            }
        }
        return count;
    }

    /**
     * Writes rows into an existing table: with key columns, a row whose keys match a row of the
     * table replaces it and the others are added (the rows go through a staging table and the
     * dialect's merge statement, or, for targets without one, each key's row is deleted before
     * the insert); without key columns the rows are added.
     */
    public int mergeRows(ItemDescriptor table, Column[] columns, List<Object[]> rows) throws Exception {
        List<Integer> keys = new ArrayList<Integer>();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isKey()) {
                keys.add(i);
            }
        }
        // Without key columns there is nothing to match on, so rows are just added; with no rows,
        // insertRows returns 0.
        if (keys.isEmpty() || rows.isEmpty()) {
            return insertRows(table, columns, rows);
        }
        AbstractDialect d = getDialect();
        if (!d.supportsMerge()) {
            // Keys Id and Region give Id = ? AND Region = ?, each name quoted by the dialect.
            StringBuilder where = new StringBuilder();
            for (int k : keys) {
                where.append(where.length() > 0 ? " AND " : "").append(d.quoteName(columns[k].getColumnName())).append(" = ?");
            }
            for (Object[] row : rows) {
                List<Object> keyValues = new ArrayList<Object>();
                for (int k : keys) {
                    // Key values are converted as bind converts them, so the DELETE compares
                    // like-typed values.
                    keyValues.add(d.convertValue(row[k], columns[k].getDataType()));
                }
                // Deletes and inserts are separate statements and share a transaction only when
                // the caller turned auto-commit off.
                executeUpdate("DELETE FROM " + formatTableName(table) + " WHERE " + where, keyValues);
            }
            return insertRows(table, columns, rows);
        }
        // Orders stages into Orders_staging_ in the same catalog and schema. A leftover from an
        // earlier run is dropped first.
        ItemDescriptor staging = ItemDescriptor.builder(table.getCatalog(), table.getSchema(), table.getName() + "_staging_").build();
        if (tableExists(staging)) {
            TableOps.dropTable(this, staging);
        }
        createTable(staging, columns);
        try {
            insertRows(staging, columns, rows);
            List<String> names = new ArrayList<String>();
            for (Column c : columns) {
                names.add(c.getColumnName());
            }
            int[] keyIndexes = new int[keys.size()];
            for (int i = 0; i < keyIndexes.length; i++) {
                keyIndexes[i] = keys.get(i);
            }
            executeUpdate(d.buildMergeStatement(formatTableName(table), formatTableName(staging), names, keyIndexes),
                          Collections.emptyList());
            // This is the number of rows sent, not the merge statement's update count.
            return rows.size();
        } finally {
            // The staging table is dropped whether the merge succeeds or fails.
            TableOps.dropTable(this, staging);
        }
    }

    private void bind(PreparedStatement ps, List<Object> params, int[] types) throws Exception {
        if (params == null) {
            return;
        }
        AbstractDialect d = getDialect();
        for (int i = 0; i < params.size(); i++) {
            int type = types == null ? Types.OTHER : types[i];
            Object value = d.convertValue(params.get(i), type);
            if (value == null) {
                ps.setNull(i + 1, types == null ? Types.VARCHAR : type);
            } else if (value instanceof Boolean && types != null && type != Types.BOOLEAN && type != Types.BIT) {
                ps.setObject(i + 1, ((Boolean) value) ? 1 : 0);
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    private static Object readValue(ResultSet rs, int index, int type) throws SQLException {
        Object value;
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                value = rs.getBoolean(index);
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                value = rs.getInt(index);
                break;
            case Types.BIGINT:
                value = rs.getLong(index);
                break;
            case Types.REAL:
                value = rs.getFloat(index);
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                value = rs.getDouble(index);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                value = rs.getBigDecimal(index);
                break;
            case Types.DATE:
                value = rs.getDate(index);
                break;
            case Types.TIME:
                value = rs.getTime(index);
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                value = rs.getTimestamp(index);
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                value = rs.getBytes(index);
                break;
            default:
                value = rs.getString(index);
                break;
        }
        // Getters return 0 or false for SQL NULL, so wasNull restores null after the read.
        return rs.wasNull() ? null : value;
    }
}
