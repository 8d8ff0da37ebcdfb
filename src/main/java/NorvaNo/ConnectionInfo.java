package NorvaNo;

/**
 * What a target database takes: the kinds of statement the driver may run on it, and whether its
 * tables are written with the types of its own driver's type table rather than standard SQL.
 */
public class ConnectionInfo {
    /** The statement kinds (INSERT, UPDATE, DELETE, UPSERT, MERGE ...) the target takes; null for all. */
    public String[] statementTypes;
    /** True when tables are created with the types the target's driver lists. */
    public boolean dialectSpecific;

    /** True when the target takes statements of the kind (by its keyword). */
    public boolean allows(String statementType) {
        // A null list means the target takes every kind of statement.
        if (statementTypes == null) {
            return true;
        }
        for (String t : statementTypes) {
            // Letter case is ignored, so "insert" matches "INSERT".
            if (t.equalsIgnoreCase(statementType)) {
                return true;
            }
        }
        return false;
    }
}
