/*
 * A named tree node with a list of values, child nodes and a parent link, which records whether
 * its children switch names.
 */
package NorvaNo;

class TreeNode2 {
    private String name = "";
    private java.util.Vector values = new java.util.Vector();
    private TreeNode2 parent = null;
    private java.util.Vector<TreeNode2> children = new java.util.Vector<TreeNode2>();
    private boolean mixed = false;
    
    public TreeNode2() {
    }
    
    public String getName() { return name; }
    public void setName(String n) { name = n; }
    public TreeNode2 getParent() { return parent; }
    public void setParent(TreeNode2 p) { parent = p; }
    
    public java.util.Vector<TreeNode2> getChildren() { return children; }
    
    // Marks the node as mixed when a child's name differs from the previous child's.
    public void addChild(TreeNode2 child) {
        // Mixed is only tracked once the node has a parent, so a root never becomes mixed through
        // addChild. Each new child is compared only with the last one added, so children a, a, b
        // mark the node mixed at b.
        if ( parent != null && mixed == false ) {
            int size = getChildren().size();
            if ( size > 0 ) {
                TreeNode2 child2 = getChildren().get(size - 1);
                if ( !child2.getName().equals(child.getName()) ) {
                    setMixed(true);
                }
            }
        }
        children.add(child);
    }
    
    public java.util.Vector getValues() { return values; }
    
    public void setMixed(boolean b) { mixed = b; }
    public boolean isMixed() { return mixed; }
    
    /**
     * Reset detaches the node and drops its children, but keeps its name, its values and its mixed
     * flag.
     */
    public void reset() {
        parent = null;
        children.clear();
    }
}
