package NorvaNo;

/**
 * Takes the connection's own catalog and schema off the tables a statement names: REST.REST.people
 * reads as people, so the statement finds the table however it is qualified. Other qualifiers
 * stay.
 */
public class MetadataFilter {
    private final HttpConnection connection;

    public MetadataFilter(HttpConnection connection) {
        this.connection = connection;
    }

    public void apply(SqlStatement query) {
        String catalog = connection.getDefaultCatalog();
        String schema = connection.getDefaultSchema();
        for (TableRef t : ConditionEvaluator.getTableRefs(query.getStatement())) {
            // equalsIgnoreCase gives false for a null default, so then the catalog stays.
            if (t.catalog != null && t.catalog.equalsIgnoreCase(catalog)) {
                t.catalog = null;
            }
            // The schema is dropped only when no catalog is left; other.REST.people keeps its
            // schema.
            if (t.catalog == null && t.schema != null && t.schema.equalsIgnoreCase(schema)) {
                t.schema = null;
            }
        }
    }
}
