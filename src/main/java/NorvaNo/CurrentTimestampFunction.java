/*
 * Registers CURRENT_TIMESTAMP as a SQL function of type TIMESTAMP and, once the base class accepts
 * its arguments, returns Clock.now().
 */
package NorvaNo;

/**
 * CURRENT_TIMESTAMP: the current date and time.
 */
public class CurrentTimestampFunction extends SqlFunction {
    public CurrentTimestampFunction() {
        super("CURRENT_TIMESTAMP", java.sql.Types.TIMESTAMP, 0, 0);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        checkArguments(args);
        return Clock.now();
    }
}
