/*
 * Evaluates an AND or OR of two sub-expressions against one row, where a null operand means
 * unknown. Both sides are always evaluated before the operator is looked at, so neither is
 * short-circuited. Non-null values are turned into booleans through the context's converter. The
 * result type is always boolean, and the expression counts as constant only when both sides are.
 */
package NorvaNo;

public final class LogicalExpression extends AbstractExpression {
   private final Expression left;
   private final LogicalOperator operator;
   private final Expression right;

   public LogicalExpression(Expression left, LogicalOperator operator, Expression right) {
      this.left = left;
      this.operator = operator;
      this.right = right;
   }

   // Three-valued logic: with one unknown (null) operand the result is only decided
   // when the known operand is false (AND) or true (OR).
   @Override
public Object evaluate(EvalContext context, Result row) throws Exception {
      Object leftValue = this.left.evaluate(context, row);
      Object rightValue = this.right.evaluate(context, row);
      // Any operator other than And takes the OR branch below.
      if (this.operator == LogicalOperator.And) {
         if (leftValue != null && rightValue != null) {
            return context.getConverter().asBoolean(leftValue, false) && context.getConverter().asBoolean(rightValue, false);
         } else {
            boolean known;
            if (leftValue != null) {
               known = context.getConverter().asBoolean(leftValue, false);
            } else {
               if (rightValue == null) {
                  return null;
               }

               known = context.getConverter().asBoolean(rightValue, false);
            }

            // Example: true AND null gives null, false AND null gives false, and null AND null
            // returned null above.
            return known ? null : false;
         }
      } else {
         if (leftValue != null && rightValue != null) {
            return context.getConverter().asBoolean(leftValue, false) || context.getConverter().asBoolean(rightValue, false);
         } else {
            boolean known;
            if (leftValue != null) {
               known = context.getConverter().asBoolean(leftValue, false);
            } else {
               if (rightValue == null) {
                  return null;
               }

               known = context.getConverter().asBoolean(rightValue, false);
            }

            // Example: true OR null gives true, and false OR null gives null.
            return known ? true : null;
         }
      }
   }

   @Override
public ValueType getResultType(EvalContext context) throws Exception {
      return ValueType.BOOLEAN;
   }

   @Override
public boolean isConstant() throws Exception {
      return this.left.isConstant() && this.right.isConstant();
   }
}
