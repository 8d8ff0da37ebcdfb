package NorvaNo;

/**
 * A node that can tell whether it matches another (see {@link AbstractExpressionNode#childrenEqual}).
 */
public interface MatchableNode {
    /**
     * The context is passed on to comparisons that need it.
     */
    boolean matchesNode(MatchableNode other, ExecutionContext context) throws Exception;
}
