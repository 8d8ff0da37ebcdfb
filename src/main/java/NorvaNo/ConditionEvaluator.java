package NorvaNo;

/**
 * What a query operation needs to know about the tables of a statement before it runs: the tables
 * it reads or writes, and whether a table name stands for no table. A WHERE condition that can be
 * decided without rows is decided with {@link Filter#matches} and {@link Filter#evaluate}.
 */
public final class ConditionEvaluator {
    private ConditionEvaluator() {
    }

    /**
     * The tables of the statement: those a SELECT reads (joined and nested ones too), the table an
     * INSERT, UPDATE, DELETE or procedure call names, and those of the SELECT of INSERT ... SELECT.
     */
    public static CloneableList<TableRef> getTableRefs(ClauseBase statement) {
        CloneableList<TableRef> tables = new CloneableList<TableRef>();
        if (statement == null) {
            return tables;
        }
        // A SELECT's tables come from allTables alone; the getTable step below is only for other
        // statements.
        if (statement instanceof QueryBuilder) {
            tables.addAll(ParserUtils.allTables((QueryBuilder) statement));
            return tables;
        }
        if (statement.getTable() != null) {
            tables.add(statement.getTable());
        }
        // For INSERT ... SELECT both the target and the tables read are listed, the target first.
        if (statement instanceof InsertStatement && ((InsertStatement) statement).getSelect() != null) {
            tables.addAll(ParserUtils.allTables(((InsertStatement) statement).getSelect()));
        }
        return tables;
    }

    /** True for DUAL, the name a query without a table of its own reads from. */
    public static boolean isNoTable(String name) {
        // Case is ignored, so dual and Dual count too; a null name is not DUAL.
        return "DUAL".equalsIgnoreCase(name);
    }
}
