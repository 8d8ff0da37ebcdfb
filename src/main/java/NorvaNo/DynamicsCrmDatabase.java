/*
 * Database dialect that reports the product name "DynamicsCRM", enables a fresh settings object
 * after the base configuration, and describes its data types. The type list is fixed except for a
 * UUID entry. That entry is added only when the connection's JDBC metadata reports a type named
 * UUID; if the metadata query throws, the fixed list is returned without it.
 */
package NorvaNo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DynamicsCrmDatabase extends DialectBase {

    public DynamicsCrmDatabase(ConnectionBase base) {
        super(base);
    }

    @Override
    public String getProductName() {
        return "DynamicsCRM";
    }

    @Override
    protected void configure(boolean refreshAllTables) throws Exception {
        // The base configuration runs first, so the settings created afterwards replace whatever
        // it left in place.
        super.configure(refreshAllTables);
        setupSettings();
    }

    /**
     * Matches case-insensitively on a substring, e.g. "jdbc:dynamicscrm:..." returns true, while
     * null or empty returns false.
     */
    public static boolean isDynamicsCrmUrl(String connectionString) {
        if (StringUtil.isNullOrEmpty(connectionString)) {
            return false;
        }
        if (StringUtil.containsIgnoreCase(connectionString, "DynamicsCRM")) {
            return true;
        }
        return StringUtil.containsIgnoreCase(connectionString, "cdata.jdbc.dynamicscrm.DynamicsCRMDriver");
    }

    private void setupSettings() {
        // A new settings object is created and enabled on every configure call.
        settings = createSettings();
        settings.enabled = true;
    }

    /**
     * Each DataTypeInfo row pairs a type name with a java.sql.Types code, a column size and a
     * CREATE format. The rows are returned in the order they are added.
     */
    @Override
    protected Vector getTypeInfo2() throws SQLException {
        Vector rows = new Vector();
        DataTypeInfo ti = new DataTypeInfo();
        ti.typeName = "VARCHAR";
        ti.sqlType = 12;
        // Integer.MAX_VALUE serves as the length limit of the variable-length types.
        ti.columnSize = 2147483647;
        // The {0} placeholder takes the length parameter named in createParams, e.g. VARCHAR(255).
        ti.createFormat = "VARCHAR({0})";
        ti.createParams = "length";
        ti.localTypeName = "VARCHAR";
        ti.fixedSize = false;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "CHAR";
        ti.sqlType = 1;
        ti.columnSize = 2147483647;
        ti.createFormat = "CHAR({0})";
        ti.createParams = "length";
        ti.localTypeName = "CHAR";
        ti.fixedSize = false;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "BIT";
        // BIT is reported with code 16, the java.sql.Types BOOLEAN code.
        ti.sqlType = 16;
        ti.columnSize = 1;
        ti.createFormat = "BIT";
        ti.createParams = null;
        ti.localTypeName = "BIT";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "BINARY";
        ti.sqlType = -2;
        ti.columnSize = 2147483647;
        ti.createFormat = "BINARY({0})";
        ti.createParams = "length";
        ti.localTypeName = "BINARY";
        ti.fixedSize = false;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "VARBINARY";
        ti.sqlType = -3;
        ti.columnSize = 2147483647;
        ti.createFormat = "VARBINARY({0})";
        ti.createParams = "length";
        ti.localTypeName = "VARBINARY";
        ti.fixedSize = false;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "BIGINT";
        ti.sqlType = -5;
        // Numeric sizes are precision: 19 digits for BIGINT, 10 for INTEGER and 5 for SMALLINT.
        ti.columnSize = 19;
        ti.createFormat = "BIGINT";
        ti.createParams = null;
        ti.localTypeName = "BIGINT";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "INTEGER";
        ti.sqlType = 4;
        ti.columnSize = 10;
        ti.createFormat = "INTEGER";
        ti.createParams = null;
        ti.localTypeName = "INTEGER";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "SMALLINT";
        ti.sqlType = 5;
        ti.columnSize = 5;
        ti.createFormat = "SMALLINT";
        ti.createParams = null;
        ti.localTypeName = "SMALLINT";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "FLOAT";
        ti.sqlType = 6;
        // FLOAT and DOUBLE give 24 and 53 as their sizes.
        ti.columnSize = 24;
        ti.createFormat = "FLOAT";
        ti.createParams = null;
        ti.localTypeName = "FLOAT";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "DOUBLE";
        ti.sqlType = 8;
        ti.columnSize = 53;
        ti.createFormat = "DOUBLE";
        ti.createParams = null;
        ti.localTypeName = "DOUBLE";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "DECIMAL";
        ti.sqlType = 3;
        ti.columnSize = 38;
        ti.createFormat = "DECIMAL({0},{1})";
        ti.createParams = "precision, scale";
        ti.localTypeName = "DECIMAL";
        ti.fixedSize = true;
        // DECIMAL is the one fixed type that needs its size; when none is given it defaults to
        // precision 38 and scale 0, i.e. DECIMAL(38,0).
        ti.sizeOptional = false;
        ti.defaultPrecision = "38";
        ti.defaultScale = "0";
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "DATE";
        ti.sqlType = 91;
        ti.columnSize = 3;
        ti.createFormat = "DATE";
        ti.createParams = null;
        ti.localTypeName = "DATE";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "TIME";
        ti.sqlType = 92;
        ti.columnSize = 5;
        ti.createFormat = "TIME";
        ti.createParams = null;
        ti.localTypeName = "TIME";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        // Two entries share base type 93 and the TIMESTAMP create format; they differ in type
        // name, local type name and sqlType.
        ti.typeName = "TimeZoneIndependent";
        ti.sqlType = 93;
        ti.baseSqlType = 93;
        ti.columnSize = 8;
        ti.createFormat = "TIMESTAMP";
        ti.createParams = null;
        ti.localTypeName = "TIMESTAMP";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        ti = new DataTypeInfo();
        ti.typeName = "TIMESTAMP";
        ti.sqlType = 132184;
        ti.baseSqlType = 93;
        ti.columnSize = 8;
        ti.createFormat = "TIMESTAMP";
        ti.createParams = null;
        ti.localTypeName = "TIMESTAMP_TZ";
        ti.fixedSize = true;
        ti.sizeOptional = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        rows.add(ti);
        List types = new ArrayList();
        ResultSet rs = null;
        try {
            // If the metadata call fails, the fixed rows are returned without the UUID check.
            rs = connection.getMetaData().getTypeInfo();
        } catch (Exception e) {
            return rows;
        }
        if (rs != null) {
            while (rs.next()) {
                // Names are upper-cased so the UUID check below matches whatever case the driver
                // reports.
                types.add(rs.getString("TYPE_NAME").toUpperCase());
            }
        }
        // The UUID row is added only when the driver lists that type.
        if (types.contains("UUID")) {
            ti = new DataTypeInfo();
            ti.typeName = "UUID";
            ti.sqlType = 66647;
            ti.columnSize = 16;
            ti.createFormat = "UUID";
            ti.createParams = null;
            ti.localTypeName = "UUID";
            ti.fixedSize = false;
            ti.sizeOptional = false;
            ti.defaultPrecision = null;
            ti.defaultScale = null;
            rows.add(ti);
        }
        return rows;
    }
}
