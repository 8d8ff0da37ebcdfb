package NorvaNo;

/**
 * A procedure call with EXEC or EXECUTE: EXEC [catalog.][schema.]name [[@]param = ]value, ...
 * Every argument is a {@link ColumnRef}: named arguments carry the parameter name (without @),
 * positional ones an empty name; the value is the argument's expression.
 */
public class ExecClause extends ClauseBase {
    private CloneableList<AbstractQueryNode> expressions = new CloneableList<AbstractQueryNode>();

    public ExecClause(ScriptContext context) {
        super(context);
    }

    /** The procedure name. */
    @Override
    public String getName() {
        // The procedure name is kept in the base clause's target name.
        return targetName;
    }

    /** The arguments, in order. */
    public CloneableList<AbstractQueryNode> getExpressions() {
        return expressions;
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        // The base parts are visited first, then the arguments in their order.
        super.process(visitor);
        for (AbstractQueryNode e : expressions) {
            e.process(visitor);
        }
    }

    @Override
    public Object clone() {
        // The copy shares the script context.
        ExecClause copy = new ExecClause(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        super.copyFrom(other);
        // The base copy does not carry the arguments, so the list is taken here from the other
        // clause's list through its clone().
        expressions = (CloneableList<AbstractQueryNode>) ((ExecClause) other).expressions.clone();
    }
}
