/*
 * Combines two query nodes with AND or OR and works out whether the pair reduces to a constant.
 * canHandle accepts the pair when both sides match Filter, or when one matching side settles the
 * result alone: false under AND, true under OR. create then returns true, false or null, and
 * getDataType is create without fixing. process passes a visitor down to condition children. clone
 * clones each non-null side.
 */
package NorvaNo;

public final class LogicalCondition extends SqlCondition {

  private final LogicalOperator operator;
  private final AbstractQueryNode left, right;

  public LogicalCondition(AbstractQueryNode left, LogicalOperator operator,
      AbstractQueryNode right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  @Override
  public boolean isValid() {
    return canHandle(false);
  }

  @Override
  public boolean canHandle(boolean fix) {
    // A null child on either side makes the condition unhandled.
    if (left != null && right != null) {
      if (Filter.matches(right, fix) && Filter.matches(left, fix))
        return true;
      else if (Filter.matches(right, fix)) {
        if (LogicalOperator.And == getOperator())
          return evaluateChild(right, fix);
        else if (LogicalOperator.Or == getOperator())
          return matchesChild(right, fix);
      }
      else if (Filter.matches(left, fix)) {
        if (LogicalOperator.And == getOperator())
          return evaluateChild(left, fix);
        else if (LogicalOperator.Or == getOperator())
          return matchesChild(left, fix);
      }
    }
    return false;
  }

  @Override
  public TypedValue getDataType() {
    return this.create(false);
  }

  @Override
  public TypedValue create(boolean fix) {
    if (canHandle(fix)) {
      if (this.operator == LogicalOperator.And) {
        // Under AND, one side known to be false makes the result false, for example false AND x
        // gives false. This check runs before any null side is considered.
        if ((Filter.matches(left, fix) && evaluateChild(left, fix))
            || (Filter.matches(right, fix) && evaluateChild(right, fix)))

          return TypedValue.falseValue();
        else if ((Filter.matches(left, fix) && isChildSatisfied(left))
            || (Filter.matches(right, fix) && isChildSatisfied(right)))
          return TypedValue.nullValue();
        return TypedValue.trueValue();
      }

      else if (this.operator == LogicalOperator.Or) {
        // Under OR, one side known to be true gives true. Otherwise a matching side whose data
        // type is null gives null, and only then does the result become false.
        if ((Filter.matches(left, fix) && matchesChild(left, fix))
            || (Filter.matches(right, fix) && matchesChild(right, fix)))

          return TypedValue.trueValue();
        else if ((Filter.matches(left, fix) && isChildSatisfied(left))
            || (Filter.matches(right, fix) && isChildSatisfied(right)))
          return TypedValue.nullValue();
        return TypedValue.falseValue();
      }
      return TypedValue.falseValue();
    }
    // An unhandled combination yields a null value rather than false.
    return TypedValue.nullValue();

  }

  public AbstractQueryNode getLeft() {
    return left;
  }

  public AbstractQueryNode getRight() {
    return right;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  /**
   * Only children that are themselves conditions are visited, left before right.
   */
  @Override
  public void process(ScriptVisitor visitor) throws Exception {
    AbstractQueryNode left = getLeft();
    AbstractQueryNode right = getRight();
    if (left instanceof SqlCondition)
      ((SqlCondition) left).process(visitor);
    if (right instanceof SqlCondition)
      ((SqlCondition) right).process(visitor);
  }

  @Override
  public Object clone() {
    AbstractQueryNode leftClone = left != null ? (AbstractQueryNode) left.clone() : null;
    AbstractQueryNode rightClone = right != null ? (AbstractQueryNode) right.clone() : null;
    return new LogicalCondition(leftClone, getOperator(), rightClone);
  }

  /**
   * Returns true only when the child evaluates to a boolean false. Non-boolean results, null
   * results and exceptions all give false.
   */
  private static boolean evaluateChild(AbstractQueryNode child, boolean fix) {
    boolean isValid = false;
    try {
      TypedValue value = Filter.evaluate(child, fix);
      if (value != null && ValueType.BOOLEAN == value.getValueType()) {
        isValid = false == value.getBoolean(true);
      }
    }
    catch (Exception e) {
    }
    return isValid;
  }

  /**
   * Mirror of evaluateChild: returns true only for a boolean true result, and exceptions give
   * false.
   */
  private static boolean matchesChild(AbstractQueryNode child, boolean fix) {
    boolean isValid = false;
    try {
      TypedValue value = Filter.evaluate(child, fix);
      if (value != null && ValueType.BOOLEAN == value.getValueType()) {
        isValid = true == value.getBoolean(false);
      }
    }
    catch (Exception e) {
    }
    return isValid;
  }

  private static boolean isChildSatisfied(AbstractQueryNode child) {
    try {
      TypedValue value = child.getDataType();
      if (value != null && value.isNull())
        return true;
    }
    catch (Exception e) {
    }
    return false;
  }
}
