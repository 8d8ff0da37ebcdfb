package NorvaNo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * A target that is the JDBC driver of another product (Sybase, Sage Intacct, Dynamics 365,
 * Dynamics CRM ...), named by CacheDriver. Such a driver lists its own types: when the product's
 * settings are enabled ({@link #settings}) or its connection info says so, tables are created with
 * the types of its type table ({@link #getTypeInfo2()}) instead of standard SQL ones.
 */
public abstract class DialectBase extends JdbcTarget {
    /** The product's settings: enabled when the product's own handling is in force. */
    public static class Settings {
        public boolean enabled;
    }

    /** The open JDBC connection of the target, set when it is opened. */
    protected Connection connection;
    protected Settings settings = new Settings();
    private AbstractDialect typed;

    protected DialectBase(ConnectionBase source) {
        super(source);
    }

    /** The product the driver reaches. */
    public abstract String getProductName();

    /** New settings of the product, not yet enabled. */
    protected Settings createSettings() {
        return new Settings();
    }

    @Override
    protected void configure(boolean isNew) throws Exception {
        connection = getJdbcConnection();
        // A new connection may report a different type table, so the cached typed dialect is
        // dropped here and rebuilt on the next getDialect call.
        typed = null;
    }

    /**
     * The driver's type table, read from its metadata (getTypeInfo); products with a fixed table
     * give their own.
     */
    protected Vector getTypeInfo2() throws SQLException {
        Vector<DataTypeInfo> rows = new Vector<DataTypeInfo>();
        // With no connection yet, the result is an empty table rather than an error.
        if (connection == null) {
            return rows;
        }
        DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getTypeInfo()) {
            while (rs.next()) {
                DataTypeInfo ti = new DataTypeInfo();
                ti.typeName = rs.getString("TYPE_NAME");
                ti.sqlType = rs.getInt("DATA_TYPE");
                // The base type starts as the type the driver reports for the row.
                ti.baseSqlType = ti.sqlType;
                ti.columnSize = rs.getInt("PRECISION");
                ti.createParams = rs.getString("CREATE_PARAMS");
                ti.localTypeName = rs.getString("LOCAL_TYPE_NAME");
                ti.fixedSize = rs.getBoolean("FIXED_PREC_SCALE");
                rows.add(ti);
            }
        }
        return rows;
    }

    /** The dialect of the driver; with the product's handling in force, with its own types. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized AbstractDialect getDialect() throws Exception {
        AbstractDialect plain = super.getDialect();
        // The plain dialect is used when there is no connection, or when neither the settings nor
        // the connection info ask for the product's own handling.
        if (connection == null || !(settings.enabled || getConnectionInfo().dialectSpecific)) {
            return plain;
        }
        // The typed dialect is built once and kept until configure runs again. Because the method
        // is synchronized, two threads never both build it.
        if (typed == null) {
            // The cast assumes every row is a DataTypeInfo, as the rows built here are. An
            // override of getTypeInfo2 must keep to that.
            typed = new BaseSqlDriver(plain.getDriverClassName(), TypeInfo.fromRows((List<DataTypeInfo>) getTypeInfo2()));
        }
        return typed;
    }
}
