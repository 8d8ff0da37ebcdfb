/*
 * Holds the outcome of rewriting a query node. The original node and its ascending flag are set at
 * construction, and the rewritten node with its changed and distinct flags is set by update. Until
 * update runs, the rewritten node is null and both flags are false.
 */
package NorvaNo;

public final class RewriteResult {
    private AbstractQueryNode original;
    private boolean ascending;
    private AbstractQueryNode rewritten;
    private boolean changed;
    private boolean distinct;
    
    public RewriteResult(AbstractQueryNode node, boolean flag) {
        this.original = node;
        this.ascending = flag;
    }
    
    public void update(AbstractQueryNode node, boolean modified, boolean isDistinct) {
        this.rewritten = node;
        this.changed = modified;
        this.distinct = isDistinct;
    }
    
    public boolean isAscending() {
        return ascending;
    }
    
    public boolean isDistinct() {
        return distinct;
    }
    
    public AbstractQueryNode getRewritten() {
        return rewritten;
    }
    
    public AbstractQueryNode getOriginal() {
        return original;
    }
    
    public boolean isChanged() {
        return changed;
    }
}
