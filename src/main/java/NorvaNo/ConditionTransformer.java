package NorvaNo;

/**
 * Rewrites a condition part by part: every part the rewriter matches is replaced by its rewrite;
 * AND, OR and NOT are rebuilt around rewritten parts, and parts not changed are kept as they are.
 */
final class ConditionTransformer {
    private ConditionTransformer() {
    }

    /**
     * The condition with its parts rewritten.
     *
     * @param context the condition around this one, or null at the top
     */
    static Condition transform(Condition condition, Condition context, ConditionRewriter rewriter) {
        if (condition == null) {
            return null;
        }
        if (rewriter.matches(condition, context)) {
            return rewriter.rewrite(condition, context);
        }
        if (condition instanceof LogicalCondition) {
            LogicalCondition l = (LogicalCondition) condition;
            Condition left = transform(l.getLeft(), condition, rewriter);
            Condition right = transform(l.getRight(), condition, rewriter);
            if (left == l.getLeft() && right == l.getRight()) {
                return condition;
            }
            return new LogicalCondition((AbstractQueryNode) left, l.getOperator(), (AbstractQueryNode) right);
        }
        if (condition instanceof NotCondition) {
            NotCondition n = (NotCondition) condition;
            Condition operand = transform(n.getOperand(), condition, rewriter);
            return operand == n.getOperand() ? condition : new NotCondition((AbstractQueryNode) operand);
        }
        return condition;
    }
}
