package NorvaNo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The SQL dialect of a target database that the driver writes to over JDBC (the cache database,
 * the destination of REPLICATE): which JDBC driver class opens it, how names are quoted, which
 * column types it takes ({@link #getTypeInfo()}), how values are converted before they are bound,
 * and the text of CREATE TABLE and of the statement that merges a staged table into an existing
 * one. {@link #forDriver(String)} picks the dialect of a driver class.
 */
public abstract class AbstractDialect {
    private String driverClassName;

    protected AbstractDialect() {
    }

    protected AbstractDialect(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /**
     * The dialect of the given JDBC driver class (or URL-like name such as "sqlite"): SQLite,
     * PostgreSQL, Derby, Redshift, Snowflake and SQL Anywhere have their own; any other driver
     * is written in standard SQL.
     */
    public static AbstractDialect forDriver(String className) {
        // A null name counts as empty, which picks SQLite. Locale.ROOT keeps the lowercasing
        // independent of the default locale.
        String name = className == null ? "" : className.toLowerCase(Locale.ROOT);
        if (name.isEmpty() || name.contains("sqlite")) {
            return new SqliteDialect();
        }
        if (name.contains("postgresql") || name.contains("alloydb")) {
            return new PostgresDialect(className);
        }
        if (name.contains("derby")) {
            return new DerbyDialect();
        }
        // This exact-name test must stay before the contains("redshift") test, which also matches
        // this name and would win.
        if (name.equals("com.amazon.redshift.jdbc.driver")) {
            return new RedshiftDriver();
        }
        if (name.contains("redshift")) {
            return new RedshiftDriverInfo();
        }
        if (name.contains("snowflake")) {
            return new SnowflakeDriver(className);
        }
        if (name.contains("sqlanywhere")) {
            return new SqlAnywhereDriver();
        }
        return new BaseSqlDriver(className);
    }

    /** The JDBC driver class that opens the target. */
    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /** A new dialect of the same kind, with no state of this one. */
    public abstract AbstractDialect newInstance();

    /** The script context statements for the target are written with. */
    public ScriptContext getScriptContext() {
        return ScriptContext.DEFAULT;
    }

    /** The column types of the target. */
    public TypeInfo getTypeInfo() {
        return DefaultDialect.DEFAULT_TYPE_INFO;
    }

    /** What the statement writer needs to know of the target: the dialect itself. */
    public AbstractDialect getBuilderOptions() {
        return this;
    }

    /**
     * Opens a connection with the driver class, loaded from the given class loader (the one of
     * the driver's own classes when null).
     *
     * @throws SQLException when the class is not found, or refuses the URL or the login.
     */
    public Connection connect(String url, ClassLoader cl, Properties props) throws SQLException {
        String className = getDriverClassName();
        Driver driver;
        try {
            // Passing true runs the driver class's static initializer when it loads.
            Class<?> c = Class.forName(className, true, cl != null ? cl : AbstractDialect.class.getClassLoader());
            driver = (Driver) c.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new SQLException("The JDBC driver class " + className + " was not found. Put its jar on the class path.", "08001", e);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new SQLException("The JDBC driver class " + className + " cannot be loaded: " + e, "08001", e);
        }
        // Under JDBC, Driver.connect gives null rather than throwing when the URL is not of its
        // kind. That case is turned into an error below.
        Connection connection = driver.connect(url, props == null ? new Properties() : props);
        if (connection == null) {
            throw new SQLException("The JDBC driver " + className + " does not accept the URL " + url + ".", "08001");
        }
        return connection;
    }

    /** How a name is quoted: a pattern in which %s stands for the name. */
    public String getIdentifierFormat() {
        return "\"%s\"";
    }

    /** A name as the target takes it: quoted, with the quote character doubled inside it. */
    public String formatIdentifier(String col) {
        String format = getIdentifierFormat();
        // The quote is the text before %s. With "\"%s\"" the quote is ", and a"b becomes "a""b".
        // Only a one-character quote is doubled inside the name.
        String quote = format.substring(0, format.indexOf("%s"));
        if (col != null && quote.length() == 1) {
            col = col.replace(quote, quote + quote);
        }
        return String.format(format, col);
    }

    /** Same as {@link #formatIdentifier(String)}. */
    public String quoteName(String name) {
        return formatIdentifier(name);
    }

    /** The value as the target stores a value of the given java.sql.Types code. */
    public Object convertValue(Object value, int type) throws SQLException {
        return value;
    }

    /** The java.sql.Types code a column of the given type is created with. */
    public int mapSqlType(int type) {
        return type;
    }

    public boolean supportsCatalogs() {
        return false;
    }

    public boolean supportsSchemas() {
        return true;
    }

    /** True when SELECT takes LIMIT n. */
    public boolean supportsLimit() {
        return true;
    }

    /** True when rows are inserted with JDBC batches rather than one statement each. */
    public boolean supportsBatchInsert() {
        return true;
    }

    /** True when {@link #buildMergeStatement} gives a statement the target runs. */
    public boolean supportsMerge() {
        return true;
    }

    public boolean supportsTransactions() {
        return true;
    }

    /** The CREATE TABLE text of a parsed CREATE TABLE statement whose columns carry their types. */
    public String buildCreateTable(SqlStatement stmt) throws Exception {
        SqlBuilder provider = SqlBuilder.create(getScriptContext());
        provider.setOptions(getBuilderOptions());
        return provider.build(stmt.getCreate());
    }

    /**
     * The statement that copies the rows of newTable into existingTable (both already quoted):
     * a row whose key columns (positions in columnNames) match an existing row replaces its other
     * columns, any other row is inserted. The standard form is INSERT ... ON CONFLICT, which the
     * key columns' PRIMARY KEY backs.
     */
    public String buildMergeStatement(String existingTable, String newTable, List<String> columnNames, int[] keyIndexes) throws Exception {
        StringBuilder cols = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        StringBuilder updates = new StringBuilder();
        for (int i = 0; i < columnNames.size(); i++) {
            String q = quoteName(columnNames.get(i));
            cols.append(cols.length() > 0 ? ", " : "").append(q);
            boolean isKey = false;
            // Every key index is checked, so the order of keyIndexes does not matter and a
            // repeated index does no harm.
            for (int k : keyIndexes) {
                isKey |= k == i;
            }
            if (isKey) {
                keys.append(keys.length() > 0 ? ", " : "").append(q);
            } else {
                updates.append(updates.length() > 0 ? ", " : "").append(q).append(" = excluded.").append(q);
            }
        }
        // Example: columns [id, name] with key {0} give INSERT INTO t ("id", "name") SELECT "id",
        // "name" FROM s WHERE 1 = 1 ON CONFLICT ("id") DO UPDATE SET "name" = excluded."name".
        // When every column is a key, the statement ends DO NOTHING. The WHERE clause keeps SQLite
        // from reading ON CONFLICT as part of the SELECT's join.
        return "INSERT INTO " + existingTable + " (" + cols + ") SELECT " + cols + " FROM " + newTable
                + " WHERE 1 = 1 ON CONFLICT (" + keys + ") DO "
                + (updates.length() > 0 ? "UPDATE SET " + updates : "NOTHING");
    }

    /** The version of the JDBC driver, as major.minor. */
    public String getVersion() throws Exception {
        Driver driver = (Driver) Class.forName(getDriverClassName()).getDeclaredConstructor().newInstance();
        return driver.getMajorVersion() + "." + driver.getMinorVersion();
    }
}
