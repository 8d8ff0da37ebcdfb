package NorvaNo;

/**
 * The data provider of the SQLite dialect, the one statements are written in by default (see
 * {@link DataProvider#createDefault()}).
 */
public class SqliteDataProvider extends DataProvider {

    public SqliteDataProvider(ScriptContext connection) {
        super(connection);
    }

    @Override
    public DataProvider createCopy() {
        // The copy is bound to the same ScriptContext as this provider.
        return new SqliteDataProvider(getConnection());
    }
}
