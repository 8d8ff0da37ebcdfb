package NorvaNo;

/**
 * The extra FROM clause of a DELETE (DELETE FROM t FROM t JOIN u ON ...): the tables the rows to
 * delete are chosen from, each with its chain of joins.
 */
public class FromClause implements DeepCloneable {
    private CloneableList<TableRef> tables;

    public FromClause(CloneableList<TableRef> tables) {
        // A null list becomes an empty one, so getTable and process need no null check.
        this.tables = tables == null ? new CloneableList<TableRef>() : tables;
    }

    public CloneableList<TableRef> getTables() {
        return tables;
    }

    /** The first table, or null. */
    public TableRef getTable() {
        // An empty clause gives null rather than throwing.
        return tables.isEmpty() ? null : tables.get(0);
    }

    /** Visits each table of the clause. */
    public void process(ScriptVisitor visitor) throws Exception {
        for (TableRef t : tables) {
            t.process(visitor);
        }
    }

    @Override
    public Object clone() {
        return new FromClause((CloneableList<TableRef>) tables.clone());
    }
}
