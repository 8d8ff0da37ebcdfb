/*
 * Joins an expression to a java.util.List view of its child nodes; the list's get(i) reads the
 * same node as getNode(i).
 */
package NorvaNo;

import java.util.List;

interface ExpressionList extends Expression, List{
    public int nodeCount();
    public Expression getNode(int index);
    public void addNode(Expression arg);
    public int findIndex(ExpressionList keyList, Collation collationName);
    public void setOrdered(boolean isOrdered);
    @Override
    default public Object get(int i){
        return getNode(i);
    }
}
