package NorvaNo;

import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;

/**
 * SQLite, the cache database of CacheLocation (org.xerial's sqlite-jdbc). It has no schemas;
 * dates and times are stored as text that its driver reads back with getTimestamp/getDate/getTime.
 */
public class SqliteDialect extends BaseSqlDriver {
    private static final TypeInfo TYPES = DefaultDialect.DEFAULT_TYPE_INFO.withLongText("TEXT", 4000)
            .withMaxPrecision(38);

    public SqliteDialect() {
        super("org.sqlite.JDBC");
    }

    @Override
    public AbstractDialect newInstance() {
        return new SqliteDialect();
    }

    @Override
    public TypeInfo getTypeInfo() {
        return TYPES;
    }

    @Override
    public boolean supportsSchemas() {
        return false;
    }

    @Override
    public Object convertValue(Object value, int type) throws SQLException {
        // Dates are stored as text with milliseconds, in the JVM's default time zone, so the
        // driver can read them back. A BIGINT target keeps the Date object unchanged.
        if (value instanceof java.sql.Timestamp && type != Types.BIGINT) {
            // A new SimpleDateFormat is made on each call because one instance must not be shared
            // between threads.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date) value);
        }
        if (value instanceof java.util.Date && type != Types.BIGINT) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date) value);
        }
        return value;
    }
}
