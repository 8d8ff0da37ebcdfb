package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call of a typed expression, made from the call node of a statement: its name and
 * argument expressions. By default its value is that of its first argument (the value a
 * one-argument function works on), null when it has none; a function computes its result from it.
 */
public abstract class FunctionExpression extends SqlExpression {
    private final FunctionCall call;
    private final String name;
    private final List<SqlExpression> arguments;

    protected FunctionExpression(FunctionCall call, String name, List<SqlExpression> arguments) {
        this.call = call;
        this.name = name;
        // A null list becomes empty, giving an argument count of 0 and a value of null.
        this.arguments = arguments == null ? new ArrayList<SqlExpression>() : arguments;
    }

    public int getArgumentCount() {
        return arguments.size();
    }

    public SqlExpression getArgument(int index) {
        // An index outside 0 to getArgumentCount()-1 throws IndexOutOfBoundsException.
        return arguments.get(index);
    }

    @Override
    public Object evaluate(ExecutionContext context, Result row) throws Exception {
        // Only the first argument is evaluated here; any others are not.
        return arguments.isEmpty() ? null : arguments.get(0).evaluate(context, row);
    }
}
