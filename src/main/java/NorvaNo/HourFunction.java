/*
 * SQL HOUR function: after checking the arguments, it returns null for a null input, and otherwise
 * the hour of the value converted to a clock.
 */
package NorvaNo;

public class HourFunction extends SqlFunction {
    public HourFunction() {
        super("HOUR", 4, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext ctx, Object[] args) throws Exception {
        checkArguments(args);
        if (isNull(args[0])) {
            return null;
        } else {
            return converter.asClock(args[0], new Clock()).getHour();
        }
    }
}
