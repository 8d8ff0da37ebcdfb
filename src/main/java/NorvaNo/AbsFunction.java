/*
 * Implements SQL ABS. It evaluates through the base function, then hands the value, with the SQL
 * type and scale of the first argument, to the context's abs routine.
 */
package NorvaNo;

import java.util.List;

public final class AbsFunction extends FunctionExpression {
  /**
   * Type of the first argument, resolved once and then reused.
   */
  private ColumnType resolvedType;

  public AbsFunction(FunctionCall parent, List<SqlExpression> args) {
    super(parent, "ABS", args);
  }

  @Override
  public Object evaluate(ExecutionContext trs, Result rs) throws Exception {
    Object v = super.evaluate(trs, rs);
    if (v == null) {
      return null;
    }
    final ColumnType type = resolveExpression(trs);
    return trs.getFunctions().abs(v, type.sqlType, type.scale, null);
  }

  @Override
  public ColumnType resolveExpression(ExecutionContext trs) throws Exception {
    if (resolvedType == null) {
      if (getArgumentCount() > 0)
        resolvedType = getArgument(0).resolveExpression(trs);
      // No arguments, or a first argument whose type cannot be resolved, raises an invalid ABS
      // expression error.
      if (resolvedType == null) {
        throw ExceptionHelper.create(ErrorCategory.SQL, "Invalid {0} expression.",
            new Object[] { "ABS" });
      }
    }
    return resolvedType;
  }

 
}
