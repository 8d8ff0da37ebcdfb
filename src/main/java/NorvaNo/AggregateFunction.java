package NorvaNo;

import java.util.List;

/**
 * An aggregate function of a typed expression (SUM ...): its type is by default that of the
 * values it aggregates, its argument's.
 */
public abstract class AggregateFunction extends FunctionExpression {
    protected AggregateFunction(FunctionCall call, String name, List<SqlExpression> arguments) {
        super(call, name, arguments);
    }

    @Override
    public ColumnType resolveExpression(ExecutionContext context) throws Exception {
        // The type comes from the first argument, so a call with no arguments has no type and
        // fails here.
        if (getArgumentCount() == 0) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The aggregate takes an argument.");
        }
        return getArgument(0).resolveExpression(context);
    }
}
