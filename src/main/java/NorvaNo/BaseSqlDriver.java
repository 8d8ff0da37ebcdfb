package NorvaNo;

/**
 * The dialect of a target known only by its JDBC driver class: standard SQL with names in double
 * quotes. Drivers with their own dialect extend it.
 */
public class BaseSqlDriver extends AbstractDialect {

    public BaseSqlDriver() {
    }

    public BaseSqlDriver(String className) {
        super(className);
    }

    @Override
    public AbstractDialect newInstance() {
        return new BaseSqlDriver(getDriverClassName());
    }
}
