package NorvaNo;

/**
 * A condition of a statement (a comparison, NOT, AND or OR). Conditions copy no state between
 * nodes; copyFrom deliberately does nothing.
 */
public abstract class SqlCondition extends AbstractQueryNode implements ExecutableNode {
    public abstract boolean canHandle(boolean initial);
    public abstract TypedValue create(boolean initial);
    public abstract void process(ScriptVisitor visitor) throws Exception;
    /**
     * A subclass whose copies need its state must override this.
     */
    @Override
    protected void copyFrom(AbstractQueryNode other) { }
}
