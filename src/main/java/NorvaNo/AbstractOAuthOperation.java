package NorvaNo;

/**
 * OAuth operations copy no state between nodes; copyFrom deliberately does nothing.
 */
public abstract class AbstractOAuthOperation extends AbstractQueryNode implements ExecutableNode {
    public abstract boolean canHandle(boolean initial);
    public abstract TypedValue create(boolean initial);
    public abstract void process(ScriptVisitor visitor) throws Exception;
    @Override
    protected void copyFrom(AbstractQueryNode other) { }
}
