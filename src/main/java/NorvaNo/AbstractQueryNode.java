package NorvaNo;

/**
 * A node of a parsed SQL expression: a value, a column, a function call, an operator, a condition
 * (see {@link SqlCondition}), or a whole statement used as an expression (a subquery).
 *
 * <p>{@link #isValid()} tells whether the node has a value now: true for literals and bound
 * parameters, for columns bound to the current row of an evaluation, and for expressions made of
 * such nodes. {@link #getDataType()} gives that value (a null value when it has none).
 */
public abstract class AbstractQueryNode extends Condition {

    /** Copies the state of another node of the same class into this one. */
    protected abstract void copyFrom(AbstractQueryNode other);

    @Override
    protected final void copyFrom(Condition other) {
        // The other node must be an AbstractQueryNode, or the cast throws ClassCastException. This
        // override is final, so subclasses implement only the typed form.
        copyFrom((AbstractQueryNode) other);
    }

    /** The name of the node: the column, function or procedure name; null when it has none. */
    public String getName() {
        return null;
    }

    /**
     * Passes the visitor over this node and the nodes below it. The default visits the child
     * nodes; columns, conditions and statements add their own visit.
     */
    public void process(ScriptVisitor visitor) throws Exception {
        for (AbstractQueryNode child : ParserUtils.childrenOf(this)) {
            // Null children are skipped, so a node with missing parts can still be visited.
            if (child != null) {
                child.process(visitor);
            }
        }
    }

    /** The node as SQL text. */
    @Override
    public String toString() {
        return ParserUtils.toSql(this);
    }
}
