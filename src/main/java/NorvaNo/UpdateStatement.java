/*
 * Holds an UPDATE as its assignment columns, an optional FROM clause and an optional WHERE
 * condition, filled either by the parsing constructor through ParserUtils.parseUpdate or by the
 * setters. process walks the base part first, then each assignment in list order, then FROM, then
 * WHERE, skipping absent clauses. clone builds an empty statement, and copyFrom gives it its own
 * copies of the base part, the list and both clauses.
 */
package NorvaNo;

/**
 * UPDATE table SET column = value[, ...] [FROM tables] [WHERE condition]. Each assignment is a
 * column carrying its new value as its expression.
 */
public class UpdateStatement extends ClauseBase {
    private CloneableList<ColumnRef> assignments = new CloneableList<ColumnRef>();
    private FromClause fromClause;
    private SqlCondition whereCondition;

    public UpdateStatement(ScriptContext context) {
        super(context);
    }

    /** Parses the statement from its leading keyword on. */
    public UpdateStatement(Parser parser, ScriptContext context) throws Exception {
        super(context);
        ParserUtils.parseUpdate(parser, this);
    }

    public CloneableList<ColumnRef> getAssignments() {
        return assignments;
    }

    public void setAssignments(CloneableList<ColumnRef> assignments) {
        // Null becomes an empty list, so process and copyFrom can iterate and clone it without a
        // null check.
        this.assignments = assignments == null ? new CloneableList<ColumnRef>() : assignments;
    }

    /** The FROM clause after SET, or null. */
    public FromClause getFromClause() {
        return fromClause;
    }

    public void setFromClause(FromClause fromClause) {
        this.fromClause = fromClause;
    }

    @Override
    public SqlCondition getWhereCondition() {
        return whereCondition;
    }

    @Override
    public void setWhereCondition(SqlCondition whereCondition) {
        this.whereCondition = whereCondition;
    }

    @Override
    public void addWhereCondition(SqlCondition condition) {
        // The first condition is stored as it is, and each later one is ANDed on the right, so
        // adding A, then B, then C gives (A AND B) AND C.
        whereCondition = whereCondition == null ? condition
                : new LogicalCondition(whereCondition, LogicalOperator.And, condition);
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        super.process(visitor);
        for (ColumnRef c : assignments) {
            c.process(visitor);
        }
        if (fromClause != null) {
            fromClause.process(visitor);
        }
        if (whereCondition != null) {
            whereCondition.process(visitor);
        }
    }

    @Override
    public Object clone() {
        // The plain constructor is used so nothing is parsed; copyFrom then overwrites every
        // field.
        UpdateStatement copy = new UpdateStatement(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        super.copyFrom(other);
        UpdateStatement o = (UpdateStatement) other;
        assignments = (CloneableList<ColumnRef>) o.assignments.clone();
        fromClause = o.fromClause == null ? null : (FromClause) o.fromClause.clone();
        whereCondition = o.whereCondition == null ? null : (SqlCondition) o.whereCondition.clone();
    }
}
