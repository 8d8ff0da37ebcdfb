package NorvaNo;

/**
 * The label a {@link TreeNode} carries; a labelled tree gives its labels their content.
 */
class NodeLabel {
}
