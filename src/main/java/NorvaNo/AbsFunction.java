package NorvaNo;

import java.util.List;

public final class AbsFunction extends FunctionExpression {
  private TypeInfo resolvedType;

  public AbsFunction(ColumnGroup parent, List<SqlExpression> args) {
    super(parent, "ABS", args);
  }

  @Override
  public Object evaluate(QuerySession trs, Result rs) throws Exception {
    // A null argument gives a null result without resolving the type.
    Object v = super.evaluate(trs, rs);
    if (v == null) {
      return null;
    }
    final TypeInfo type = resolveExpression(trs);
    return trs.getFunctions().abs(v, type.dataType, type.scale, null);
  }

  @Override
  public TypeInfo resolveExpression(QuerySession trs) throws Exception {
    // The type resolved on the first call is cached for the node's lifetime, so later sessions
    // reuse it.
    if (resolvedType == null) {
      if (getArgumentCount() > 0)
        resolvedType = getArgument(0).resolveExpression(trs);
      // With no arguments, or an argument whose type does not resolve, ABS fails.
      if (resolvedType == null) {
        throw ExceptionHelper.create(ErrorCategory.SQL, "Invalid {0} expression.",
            new Object[] { "ABS" });
      }
    }
    return resolvedType;
  }

 
}
