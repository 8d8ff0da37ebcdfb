package NorvaNo;

/**
 * Rewrites query conditions before they are processed further.
 */
public class ExpressionRewriter extends ExpressionVisitor {
  @Override
  protected SqlCondition visit(SqlCondition condition) throws Exception {
    return rewrite(condition);
  }

  /**
   * Rewrites both sides of logical conditions recursively and replaces a
   * comparison of the form
   *   CASE(..., (a IN (...) OR b IS x), c, ...) != c
   * with
   *   a NOT IN (...) AND b IS NOT x
   * Any other condition is returned unchanged.
   */
  private static SqlCondition rewrite(SqlCondition condition) throws Exception {
    // Rewrites both sides of a logical condition
    if(condition instanceof LogicalCondition) {
      LogicalCondition logicalCondition = (LogicalCondition) condition;

      AbstractQueryNode left = logicalCondition.getLeft();
      AbstractQueryNode right = logicalCondition.getRight();

      if(left instanceof SqlCondition){
        left = rewrite((SqlCondition) left);
      }

      if(right instanceof SqlCondition){
        right = rewrite((SqlCondition) right);
      }

      return new LogicalCondition(left, logicalCondition.getOperator(), right);
    }

    if(condition instanceof Comparison) {
      Comparison comparison = (Comparison) condition;

      // Only a CASE call compared with a plain column reference is a candidate for rewriting.
      if(comparison.getLeft() instanceof FunctionCall && comparison.getRight() instanceof ColumnReference) {
        FunctionCall columnGroup = (FunctionCall) comparison.getLeft();
        String comparedWith = comparison.getRight().getDataType().getString("");

        if(columnGroup.getName().equals("CASE")) {
          CloneableList arguments = columnGroup.getArguments();

          // The arguments are read at positions 1 and 2 without a size check, so the list has to
          // hold at least three entries.
          if(arguments.get(1) instanceof LogicalCondition && arguments.get(2) instanceof ColumnReference) {
            LogicalCondition expression = (LogicalCondition) arguments.get(1);

            if(expression.getLeft() instanceof Comparison && expression.getRight() instanceof Comparison) {
              Comparison leftSide = (Comparison) expression.getLeft();
              Comparison rightSide = (Comparison) expression.getRight();

              // The right side of the IS must have an empty value, as in the IS NULL pattern.
              if(
                expression.getOperator() == LogicalOperator.Or &&
                leftSide.getOperator() == Operator.IN &&
                rightSide.getOperator() == Operator.IS &&
                rightSide.getRight().getDataType().isNull()
              ) {
                // we have found the pattern to match. Now, checking compared expressions
                String anotherComparedWith = ((AbstractQueryNode) arguments.get(2)).getDataType().getString("");

                // The rewrite is valid only for != against the same value the CASE yields when the
                // OR holds, so the whole comparison is true exactly when the OR is false.
                if(comparison.getOperator() == Operator.NOT_EQUAL && anotherComparedWith.equals(comparedWith)) {
                  // checks are complete. Constructing the new expression...
                  Comparison notIn = new Comparison(leftSide.getLeft(), Operator.NOT_IN, leftSide.getRight());
                  Comparison isNotNull = new Comparison(rightSide.getLeft(), Operator.IS_NOT, rightSide.getRight());

                  return new LogicalCondition(notIn, LogicalOperator.And, isNotNull);
                }
              }
            }
          }
        }
      }
    }

    return condition;
  }
}
