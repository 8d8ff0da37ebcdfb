package NorvaNo;

/**
 * What the rewrite rules of a statement ({@link RewriteRule}) work with: the connection the
 * statement runs on, whose tables describe the columns (which are keys) and whose provider
 * options tell which rules are switched off.
 */
public class QueryContext {
    private final HttpConnection connection;

    public QueryContext(HttpConnection connection) {
        this.connection = connection;
    }

    public HttpConnection getConnection() {
        return connection;
    }

    /** True when the connection's DisableEngineOptimization option lists the rule. */
    public boolean isDisabled(RuleType type) {
        // Without a connection there are no options, so no rule counts as switched off.
        String[] disabled = connection == null ? null : connection.getOptionValues(ProviderOption.DisableEngineOptimization);
        for (int i = 0; disabled != null && i < disabled.length; i++) {
            // Names match ignoring case and surrounding spaces. A null entry never matches,
            // because equalsIgnoreCase(null) is false.
            if (type.name().equalsIgnoreCase(disabled[i] == null ? null : disabled[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The names of the key columns of the table, as the connection describes it; empty when the
     * table has none or cannot be described.
     */
    public java.util.Set<String> getKeyColumns(ItemDescriptor table) {
        // Lookups in the returned set ignore case, and two names that differ only in case are kept
        // once.
        java.util.Set<String> keys = new java.util.TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        if (connection == null || table == null || table.getName() == null) {
            return keys;
        }
        try {
            Column[] columns = connection.openSession(false).getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
            for (int i = 0; columns != null && i < columns.length; i++) {
                if (columns[i].isKey()) {
                    keys.add(columns[i].getName());
                }
            }
        } catch (Exception e) {
            // Any failure gives an empty set rather than the keys found so far. Callers cannot
            // tell a failure from a table without keys.
            keys.clear();
        }
        return keys;
    }
}
