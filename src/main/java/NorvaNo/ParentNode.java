package NorvaNo;

/**
 * The node whose children an {@link AbstractNodeVisitor} visits. The tree reads nothing from it,
 * so the interface has no members.
 */
public interface ParentNode {
}
