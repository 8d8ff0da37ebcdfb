package NorvaNo;

/**
 * A join in a FROM clause: the kind of join, the table joined and the ON condition (none for a
 * CROSS join). The joined table may carry the next join of the chain.
 */
public class JoinClause implements DeepCloneable {

    /** The kinds of join. */
    public enum Type {
        INNER,
        LEFT,
        RIGHT,
        FULL,
        CROSS
    }

    private Type type;
    private TableRef table;
    private SqlCondition condition;

    public JoinClause(Type type, TableRef table, SqlCondition condition) {
        this.type = type;
        this.table = table;
        this.condition = condition;
    }

    public Type getType() {
        return type;
    }

    public TableRef getTable() {
        return table;
    }

    /** The ON condition, or null. */
    public SqlCondition getCondition() {
        return condition;
    }

    public void setCondition(SqlCondition condition) {
        this.condition = condition;
    }

    public void process(ScriptVisitor visitor) throws Exception {
        // The table is visited before the condition, and absent parts are skipped.
        if (table != null) {
            table.process(visitor);
        }
        if (condition != null) {
            condition.process(visitor);
        }
    }

    @Override
    public Object clone() {
        // The copy is deep: the table and condition are cloned, so editing the copy leaves the
        // original alone.
        return new JoinClause(type, table == null ? null : (TableRef) table.clone(),
                condition == null ? null : (SqlCondition) condition.clone());
    }
}
