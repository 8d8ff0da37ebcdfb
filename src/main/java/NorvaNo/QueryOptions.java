package NorvaNo;

import java.util.EnumMap;
import java.util.Map;

/**
 * The options a node of a query plan is made with (see {@link QueryNodeBase}), and those of the
 * source a query reads ({@link LocalQueryExecutor#setOptions}): the connection, the table and
 * columns of the source, and the {@link QueryOption} values.
 */
public class QueryOptions {
    private HttpConnection connection;
    private ItemDescriptor table;
    private Column[] columns;
    /**
     * One value per option; setting an option again replaces its earlier value.
     */
    private final Map<QueryOption, String> values = new EnumMap<QueryOption, String>(QueryOption.class);

    /**
     * Connection, table and columns stay null.
     */
    public QueryOptions() {
    }

    /**
     * The options of a source on the connection that reads the table (null when none) with the
     * columns.
     */
    public QueryOptions(HttpConnection connection, ItemDescriptor table, Column[] columns) {
        // The arrays and objects are kept as given, not copied.
        this.connection = connection;
        this.table = table;
        this.columns = columns;
    }

    /** Sets an option. */
    public void set(QueryOption option, String value) {
        values.put(option, value);
    }
}
