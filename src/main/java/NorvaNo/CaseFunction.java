package NorvaNo;

/**
 * Function that implements SQLish case or Java switch logic
 * Supported syntax: 
 *   case(K, V [, K1, V1] [, DEFAULT])
 *   
 *   If K is null, each K1 is evaluated as a boolean condition instead.
 */
public class CaseFunction extends SqlFunction {

  private static ValueComparator comparator = new ValueComparator();

  private boolean nullSafe;

  public CaseFunction() {
    this(false);
  }

  public CaseFunction(boolean nullSafe) {
    // Arguments after the name are passed through unchanged, and the base class defines what they
    // mean.
    super("CASE", -99, 1, 255);
    this.nullSafe = nullSafe;
  }

  /**
   * case(K, V [, K1, V1] [, DEFAULT])
   */
  @Override
  public Object evaluate(EvalContext context, Object[] args) throws Exception {
    if (args.length > 0) {
      // After the leading K come key/value pairs. An even argument count means there is one extra
      // trailing default. For example case(x,1,'a',2,'b','z') has 6 arguments, the last key is at
      // index 3, and the default is 'z'.
      boolean hasDefault = (args.length % 2 == 0);
      int lastKey = hasDefault ? args.length-2 : args.length-1;
      // When K is null, every key is read as a boolean. A null key or one that cannot be parsed
      // counts as false rather than ending the evaluation.
      if (args[0] == null) {
        for (int i = 1; i <= lastKey; i+=2) {
          boolean conditionG = false;
          try {
            conditionG = StringUtil.parseBoolean(args[i].toString(), false);
          } catch (Exception ignored) {
          }
          if (conditionG) {
            return args[i+1];
          }
        }
      } else {
        Object conditionValue = args[0];
        for (int i = 1; i <= lastKey; i+=2) {
          Object keyValue = args[i];
          // Returns the value of the first key that matches, so duplicate keys after it are
          // ignored.
          if (comparator.matches(conditionValue, keyValue, Operator.EQUAL)) {
            return args[i+1];
          }
        }
      }

      // Return default value if present, else - null
      return hasDefault ? args[args.length - 1] : null;
    }

    return null;
  }

  @Override
  public boolean isNullSafe() {
    return nullSafe;
  }
}
