/*
 * Collects child expressions into a group only when the first non-null child has a string-like
 * type, then finishes the group with the visitor's column and collation. The type is decided once
 * and holds for all later children, null ones included.
 */
package NorvaNo;

public class NodeFilter extends AbstractNodeVisitor {
    private boolean matched = false;
    private boolean first = true;

    public NodeFilter(ParentNode p, Column t, Collation collation) {
        super(p, t, collation);
    }

    @Override
    protected GroupNode getGroup(Value parent, int idx, boolean expectList) {
        // An index past the end of the parent yields a new empty group instead of a read out of
        // range.
        GroupNode group = parent.size() <= idx ? new DefaultGroupNode() : (GroupNode) parent.get(idx);
        return group;
    }

    @Override
    protected Expression visitChild(GroupNode val, Expression child) throws Exception {
        if(first && !child.isNull()) {
            int type = child.getType();
            matched = type == NodeTypes.types.string.id() || type == NodeTypes.types.text.id() || type == NodeTypes.types.clob.id() || NodeTypes.types.isStringType(type);
            first = false;
        }

        if(matched) {
            val.add(child);
        }
        return val;
    }

    @Override
    protected Expression complete(GroupNode topParent) throws Exception {
        // finish runs only on a group that is neither null nor holds a null value; the group is
        // returned either way.
        if (topParent != null && !topParent.isNull()) {
             ((DefaultGroupNode) topParent).finish(this.getColumn(), getCollation());
            return topParent;
        }
        return topParent;
    }
}
