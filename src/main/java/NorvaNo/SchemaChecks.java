package NorvaNo;

/**
 * Checks of the cache database's tables: whether a table still has to be made before rows can
 * be written to it or read from it.
 */
final class SchemaChecks {
    /**
     * Holds only static checks and is never instantiated.
     */
    private SchemaChecks() {
    }

    /** True when the cache database of the session's connection has no table of that name yet. */
    static boolean needsSchemaFill(Session session, ItemDescriptor table) throws Exception {
        // Only the table's name is used; the cache database comes from the session's bulk context.
        return !hasTable(JdbcTarget.of(session.getBulkContext()), table.getName());
    }

    /** True when the target has a table of that name. */
    static boolean hasTable(JdbcTarget target, String table) throws Exception {
        return target.tableExists(ItemDescriptor.builder(table).build());
    }
}
