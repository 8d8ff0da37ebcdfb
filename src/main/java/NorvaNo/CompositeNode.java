/*
 * A query node that only groups child nodes and reports itself as invalid with a null type. A
 * clone shares the same children array, because clone passes the array itself and copyFrom copies
 * nothing.
 */
package NorvaNo;

public final class CompositeNode extends AbstractQueryNode {
    private final AbstractQueryNode[] children;

    public CompositeNode(AbstractQueryNode[] children) {
        this.children = children;
    }

    public AbstractQueryNode[] getChildren() {
        return children;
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
    public Object clone() {
        CompositeNode result = new CompositeNode(children);
        result.copyFrom(this);
        return result;
    }

    @Override
    protected void copyFrom(AbstractQueryNode other) {
    }
}
