package NorvaNo;

/**
 * The dialect of a target known only by its JDBC driver class: standard SQL with names in double
 * quotes. Drivers with their own dialect extend it.
 */
public class BaseSqlDriver extends AbstractDialect {
    private TypeInfo types;

    public BaseSqlDriver() {
    }

    public BaseSqlDriver(String className) {
        super(className);
    }

    /** A dialect whose tables take the types of the given type table. */
    public BaseSqlDriver(String className, TypeInfo types) {
        super(className);
        this.types = types;
    }

    @Override
    public TypeInfo getTypeInfo() {
        return types != null ? types : super.getTypeInfo();
    }

    @Override
    public AbstractDialect newInstance() {
        return new BaseSqlDriver(getDriverClassName(), types);
    }
}
