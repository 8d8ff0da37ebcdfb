package NorvaNo;

public class DayFunction extends SqlFunction {
    public DayFunction() {
        super("DAY", 4, 1, 1);
    }

    /**
     * Returns the day of the date argument, or null if the argument is null.
     */
    @Override
    public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
        checkArguments(arguments);
        if (isNull(arguments[0])) {
            return null;
        }
        return converter.asClock(arguments[0], new Clock()).getDay();
    }
}
