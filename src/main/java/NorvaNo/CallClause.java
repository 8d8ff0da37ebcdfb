package NorvaNo;

/**
 * A procedure call with CALL: CALL [catalog.][schema.]name(value, ...), also written
 * {call name(...)}. The arguments are positional value expressions.
 */
public class CallClause extends ClauseBase {
    private CloneableList<AbstractQueryNode> arguments = new CloneableList<AbstractQueryNode>();

    public CallClause(ScriptContext context) {
        super(context);
    }

    /** The procedure name. */
    @Override
    public String getName() {
        return targetName;
    }

    /** The arguments, in order. */
    public CloneableList<AbstractQueryNode> getArguments() {
        return arguments;
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        super.process(visitor);
        // The arguments are visited after the base clause, in argument order.
        for (AbstractQueryNode e : arguments) {
            e.process(visitor);
        }
    }

    @Override
    public Object clone() {
        // The copy shares the script context and takes everything else from copyFrom.
        CallClause copy = new CallClause(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        super.copyFrom(other);
        // Without this the copy keeps the empty list it was built with, since the base copy cannot
        // reach this private field.
        arguments = (CloneableList<AbstractQueryNode>) ((CallClause) other).arguments.clone();
    }
}
