package NorvaNo;

import java.sql.Types;
import java.util.List;

/**
 * A function call: name(arguments), also the aggregates COUNT, SUM, AVG, MIN, MAX, VAR, VARP,
 * STDEV, STDEVP and MEDIAN (with DISTINCT, and COUNT(*) as a {@link Wildcard} argument), EXISTS
 * (argument: the subquery), CASE (arguments: the operand or null,
 * then WHEN/THEN pairs, then the ELSE value if any) and CAST(x AS type) (arguments: x and the
 * type name as a string).
 *
 * <p>A scalar function is evaluated by the {@link SqlFunction} of its name in the evaluation
 * context's {@link FunctionRegistry}. An aggregate has the value an evaluation sets for the
 * current group with {@link #setAggregateValue(TypedValue)}.
 */
public class FunctionCall extends AbstractQueryNode {
    private static final String[] AGGREGATES = {"COUNT", "SUM", "AVG", "MIN", "MAX", "VAR", "VARP", "STDEV", "STDEVP", "MEDIAN"};

    private String name;
    private CloneableList<AbstractQueryNode> arguments = new CloneableList<AbstractQueryNode>();
    private boolean distinct;
    private TypedValue aggregateValue;
    private EvalContext context;
    /** The window of a window function call (name(...) OVER (...)), or null. */
    private WindowSpec window;

    /**
     * @param arguments the argument nodes (query nodes); copied into the node's own list
     */
    public FunctionCall(String name, List<? extends Condition> arguments) {
        this.name = name;
        if (arguments != null) {
            for (Condition c : arguments) {
                // Every argument must be an AbstractQueryNode; any other Condition throws
                // ClassCastException here.
                this.arguments.add((AbstractQueryNode) c);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public CloneableList<AbstractQueryNode> getArguments() {
        return arguments;
    }

    /** True for an aggregate over distinct values, as in COUNT(DISTINCT x). */
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /**
     * True for the aggregates (COUNT, SUM, AVG, MIN, MAX, VAR, VARP, STDEV, STDEVP, MEDIAN) over
     * the rows of a group; an aggregate with a window is a window function instead.
     */
    public boolean isAggregate() {
        // With a window the call is not a group aggregate, although both kinds read the value set
        // by setAggregateValue.
        return window == null && isAggregateName(name);
    }

    /** The window of a window function call, or null for another call. */
    public WindowSpec getWindow() {
        return window;
    }

    public void setWindow(WindowSpec window) {
        this.window = window;
    }

    /** True for a window function call: ROW_NUMBER() OVER (...), SUM(x) OVER (...) ... */
    public boolean isWindow() {
        return window != null;
    }

    static boolean isAggregateName(String name) {
        for (String a : AGGREGATES) {
            // Names compare without case, and a null name matches none.
            if (a.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Sets the value of an aggregate for the current group (of a window function for the current row); null clears it. */
    public void setAggregateValue(TypedValue value) {
        this.aggregateValue = value;
    }

    /** Sets the context scalar functions are evaluated in (case sensitivity, function registry). */
    public void setContext(EvalContext context) {
        this.context = context;
    }

    private EvalContext context() {
        // Without a context set, calls use the default context.
        return context == null ? EvalContext.getDefault() : context;
    }

    /** True for EXISTS (subquery). */
    public boolean isExists() {
        // Only a single QueryBuilder argument makes EXISTS a subquery test. Otherwise EXISTS is
        // looked up in the registry like any function.
        return "EXISTS".equalsIgnoreCase(name) && arguments.size() == 1 && arguments.get(0) instanceof QueryBuilder;
    }

    @Override
    public boolean isValid() {
        if (isAggregate() || isWindow()) {
            // An aggregate or window call is valid only once a value has been set for the current
            // group or row.
            return aggregateValue != null;
        }
        if (isExists()) {
            return arguments.get(0).isValid();
        }
        // CAST is never looked up in the registry. An unknown name makes the call invalid here
        // instead of throwing, as getDataType does.
        if (!"CAST".equalsIgnoreCase(name) && context().getFunctions().find(name) == null) {
            return false;
        }
        for (AbstractQueryNode arg : arguments) {
            if (!Filter.matches(arg, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value of the call: the aggregate value set for the group, or the result of the
     * function applied to the argument values.
     *
     * @throws RuntimeException when the function is unknown, the arguments do not fit it, or it
     *     fails.
     */
    @Override
    public TypedValue getDataType() {
        if (isAggregate() || isWindow()) {
            return aggregateValue == null ? TypedValue.nullValue() : aggregateValue;
        }
        if (isExists()) {
            // EXISTS is true when the subquery gives at least one row.
            return ((QueryBuilder) arguments.get(0)).getSubqueryRows().isEmpty() ? TypedValue.falseValue() : TypedValue.trueValue();
        }
        Object[] values = new Object[arguments.size()];
        for (int i = 0; i < values.length; i++) {
            // All arguments are evaluated, left to right, before the function is looked up. An
            // error in an argument therefore comes before an unknown-function error.
            values[i] = ValueMath.toJava(Filter.evaluate(arguments.get(i), true));
        }
        // CAST with any other number of arguments goes on to the registry lookup.
        if ("CAST".equalsIgnoreCase(name) && values.length == 2) {
            return cast(values[0], ValueMath.toText(values[1]));
        }
        SqlFunction function = context().getFunctions().find(name);
        if (function == null) {
            throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                    "The function [{0}] is not supported.", name));
        }
        try {
            return ValueMath.toTyped(function.call(context(), values));
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with the SQL
            // category.
            throw e;
        } catch (Exception e) {
            throw ExceptionHelper.toRuntimeException(ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.SQL));
        }
    }

    /**
     * The value converted to the SQL type named, as CAST and CONVERT do (size and scale
     * ignored).
     *
     * @throws RuntimeException when the value does not convert.
     */
    static TypedValue castValue(Object value, String typeName) {
        return cast(value, typeName);
    }

    /** CAST(value AS type): the value converted to the SQL type named (size and scale ignored). */
    private static TypedValue cast(Object value, String typeName) {
        // Null casts to SQL null for every type name, even an unknown one.
        if (value == null) {
            return TypedValue.nullValue();
        }
        // Type names compare without case, and size and scale are dropped: "decimal(10, 2)"
        // becomes "DECIMAL".
        String t = typeName == null ? "" : typeName.trim().toUpperCase();
        int paren = t.indexOf('(');
        if (paren >= 0) {
            t = t.substring(0, paren).trim();
        }
        try {
            switch (t) {
                case "INT":
                case "INTEGER":
                case "SMALLINT":
                case "TINYINT":
                case "BIGINT":
                case "LONG": {
                    // A value that gives no decimal breaks out of the switch to the conversion
                    // error.
                    java.math.BigDecimal d = ValueMath.toDecimal(value);
                    if (d == null) {
                        break;
                    }
                    // The fraction is cut toward zero: 2.9 gives 2 and -2.9 gives -2. Values
                    // outside long, or outside int for the non-BIGINT names, throw
                    // ArithmeticException. So 3000000000 converts to BIGINT but not to INT.
                    long l = d.setScale(0, java.math.RoundingMode.DOWN).longValueExact();
                    return t.equals("BIGINT") || t.equals("LONG") ? ValueMath.toTyped(l, Types.BIGINT)
                            : ValueMath.toTyped(Math.toIntExact(l), Types.INTEGER);
                }
                case "DECIMAL":
                case "NUMERIC":
                case "MONEY": {
                    java.math.BigDecimal d = ValueMath.toDecimal(value);
                    if (d == null) {
                        break;
                    }
                    return ValueMath.toTyped(d, Types.DECIMAL);
                }
                case "FLOAT":
                case "DOUBLE":
                case "REAL": {
                    java.math.BigDecimal d = ValueMath.toDecimal(value);
                    if (d == null) {
                        break;
                    }
                    return ValueMath.toTyped(d.doubleValue(), Types.DOUBLE);
                }
                case "BIT":
                case "BOOL":
                case "BOOLEAN": {
                    String s = ValueMath.toText(value).trim();
                    // Only true, false, 1 and 0 convert (words without case); "yes" fails.
                    if (s.equalsIgnoreCase("true") || s.equals("1")) {
                        return TypedValue.trueValue();
                    }
                    if (s.equalsIgnoreCase("false") || s.equals("0")) {
                        return TypedValue.falseValue();
                    }
                    break;
                }
                case "DATE":
                case "DATETIME":
                case "DATETIME2":
                case "TIMESTAMP":
                case "TIME":
                    // Every date and time name, TIME included, gives a TIMESTAMP. A Clock value is
                    // kept as it is.
                    if (value instanceof Clock) {
                        return ValueMath.toTyped(value, Types.TIMESTAMP);
                    }
                    return ValueMath.toTyped(Clock.parse(ValueMath.toText(value)), Types.TIMESTAMP);
                default:
                    // An unknown type name converts the value to VARCHAR text instead of failing.
                    return ValueMath.toTyped(ValueMath.toText(value), Types.VARCHAR);
            }
        } catch (ArithmeticException | IllegalArgumentException e) {
            // falls through to the conversion error
        }
        // This is reached after a break as well as after a caught exception. NumberFormatException
        // is an IllegalArgumentException, so it lands here too.
        throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                "Conversion failed when converting [{0}] to {1}.", ValueMath.toText(value), typeName));
    }

    @Override
    public Object clone() {
        FunctionCall copy = new FunctionCall(name, null);
        copy.copyFrom(this);
        return copy;
    }

    /** Copies name, flags and clones of the arguments; aggregate values are not copied. */
    @Override
    protected void copyFrom(AbstractQueryNode other) {
        FunctionCall o = (FunctionCall) other;
        name = o.name;
        distinct = o.distinct;
        // The copy shares the context rather than copying it.
        context = o.context;
        // The aggregate value is left unset, so an aggregate copy is invalid until a value is set.
        arguments = (CloneableList<AbstractQueryNode>) o.arguments.clone();
        window = o.window == null ? null : (WindowSpec) o.window.clone();
    }
}
