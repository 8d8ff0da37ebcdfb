package NorvaNo;

/**
 * Computes ATAN2(y, x): the angle in radians of the point (x, y); null when either is null.
 */
public class Atan2Evaluator {

    /**
     * @throws Exception when there are not two arguments or one is not a number.
     */
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        // The count is checked first, so a wrong count fails even when an argument is null.
        if (args == null || args.length != 2) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} takes {1} argument(s).", "ATAN2", 2);
        }
        if (args[0] == null || args[1] == null) {
            return null;
        }
        java.math.BigDecimal y = ValueMath.toDecimal(args[0]);
        java.math.BigDecimal x = ValueMath.toDecimal(args[1]);
        // A null from toDecimal means the argument is not a number.
        if (y == null || x == null) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} needs numbers.", "ATAN2");
        }
        // y comes first, as in Math.atan2, so ATAN2(1, 0) gives about 1.5708 (pi/2). The decimals
        // are narrowed to double here.
        return Math.atan2(y.doubleValue(), x.doubleValue());
    }
}
