/*
 * Immutable query node that holds a join's outer flag, its source node, and left and right key
 * parameters. It always reports itself invalid and has a null data type. Its clone builds a fresh
 * node from cloned parts instead of using copyFrom.
 */
package NorvaNo;

public final class JoinExpression extends AbstractQueryNode {
    private final boolean outer;
    private final BoundParameters leftKey;
    private final BoundParameters rightKey;
    private final AbstractQueryNode source;

    public JoinExpression(boolean outer, AbstractQueryNode source, BoundParameters leftKey, BoundParameters rightKey) {
        this.outer = outer;
        this.source = source;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public TypedValue getDataType() {
        return TypedValue.nullValue();
    }

    @Override
    protected void copyFrom(AbstractQueryNode node) {
    }

    @Override
    public Object clone() {
        // The right key may be null and is then carried over as null, while source and left key
        // are always cloned.
        return new JoinExpression(outer, (AbstractQueryNode) source.clone(),
                (BoundParameters) leftKey.clone(), rightKey != null ? (BoundParameters) rightKey.clone() : null);
    }

    public boolean isOuter() {
        return outer;
    }

    public BoundParameters getRightKey() {
        return rightKey;
    }

    public BoundParameters getLeftKey() {
        return leftKey;
    }

    public AbstractQueryNode getSource() {
        return source;
    }
}
