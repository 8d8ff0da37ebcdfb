package NorvaNo;

class TreeNode3 {
    public int weight;
    public int position;
    public TreeNode3 left; // null for leaf
    public TreeNode3 right;

    public TreeNode3(int weight, int position) {
        this.weight = weight;
        this.position = position;
        this.left = null;
        this.right = null;
    }

    /**
     * An internal node's weight is the sum of its children's weights. Position -1 marks it as not
     * being a leaf.
     */
    public TreeNode3(TreeNode3 left, TreeNode3 right) {
        this.left = left;
        this.right = right;
        weight = left.weight + right.weight;
        position = -1;
    }

    //-------- writeCodes:
    // recursively scans the tree and writes encoding lengths to the initCodes[]
    // array in the leafs
    public void writeCodes(byte[] initCodes, int currentLength) {
        // A node with no left child is a leaf. Internal nodes always have both children because of
        // the constructor, so right is never checked. The code length is the leaf's depth, e.g.
        // the children of the root get length 1.
        if (left == null) {
            //this is a leaf
            initCodes[position] = (byte)currentLength;
        } else {
            //go down left and right
            left.writeCodes(initCodes, currentLength + 1);
            right.writeCodes(initCodes, currentLength + 1);
        }
    }
}
