package NorvaNo;

import java.sql.Types;

/**
 * PostgreSQL (org.postgresql's driver), and databases that speak its protocol such as AlloyDB:
 * long text is TEXT, binary values BYTEA.
 */
public class PostgresDialect extends BaseSqlDriver {
    /**
     * Starts from the default type table: long text becomes TEXT with 10485760 as its size,
     * precision is capped at 1000, and all four JDBC binary codes map to BYTEA.
     */
    private static final TypeInfo TYPES = DefaultDialect.DEFAULT_TYPE_INFO.withLongText("TEXT", 10485760)
            .withMaxPrecision(1000).with("BYTEA", Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB);

    public PostgresDialect() {
        super("org.postgresql.Driver");
    }

    public PostgresDialect(String className) {
        // A null or empty class name falls back to the PostgreSQL driver class.
        super(className == null || className.isEmpty() ? "org.postgresql.Driver" : className);
    }

    @Override
    public AbstractDialect newInstance() {
        // The copy keeps a custom driver class name.
        return new PostgresDialect(getDriverClassName());
    }

    @Override
    public TypeInfo getTypeInfo() {
        return TYPES;
    }
}
