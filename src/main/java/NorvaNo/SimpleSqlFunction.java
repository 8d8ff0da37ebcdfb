package NorvaNo;

/**
 * A scalar function whose work is a small body given when it is made. The argument count is
 * checked before the body runs; a function made "null in, null out" returns null as soon as one
 * argument is null, without running the body.
 */
final class SimpleSqlFunction extends SqlFunction {

    /** The work of the function over its argument values. */
    interface Body {
        /**
         * With nullOnNull set, the body never sees a null argument.
         */
        Object apply(EvalContext context, Object[] args) throws Exception;
    }

    private final Body body;
    private final boolean nullOnNull;
    private final boolean deterministic;

    SimpleSqlFunction(String name, int sqlType, int minArgs, int maxArgs, boolean nullOnNull, Body body) {
        // Deterministic unless the longer constructor says otherwise.
        this(name, sqlType, minArgs, maxArgs, nullOnNull, true, body);
    }

    SimpleSqlFunction(String name, int sqlType, int minArgs, int maxArgs, boolean nullOnNull, boolean deterministic, Body body) {
        super(name, sqlType, minArgs, maxArgs);
        this.body = body;
        this.nullOnNull = nullOnNull;
        this.deterministic = deterministic;
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        // The count is checked before the null scan, so a wrong argument count is an error even
        // when an argument is null.
        checkArguments(args);
        if (nullOnNull) {
            for (Object a : args) {
                if (a == null) {
                    return null;
                }
            }
        }
        return body.apply(context, args);
    }

    @Override
    public boolean isDeterministic() {
        return deterministic;
    }

    /** Registers one function under each of the names, all with the same body. */
    static void register(FunctionRegistry registry, int sqlType, int minArgs, int maxArgs, boolean nullOnNull, Body body, String... names) {
        for (String name : names) {
            // Each name gets its own instance sharing one body; functions made here are always
            // deterministic.
            registry.register(new SimpleSqlFunction(name, sqlType, minArgs, maxArgs, nullOnNull, body));
        }
    }

    /** The argument as text. */
    static String text(Object value) {
        return ValueMath.toText(value);
    }

    /**
     * The argument as a number.
     *
     * @throws Exception naming the function when the value is not a number.
     */
    static java.math.BigDecimal number(String function, Object value) throws Exception {
        java.math.BigDecimal d = ValueMath.toDecimal(value);
        if (d == null) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} needs a number; [{1}] is not one.", function, ValueMath.toText(value));
        }
        return d;
    }

    /** The argument as a whole number (the fraction is dropped). */
    static int integer(String function, Object value) throws Exception {
        // BigDecimal.intValue drops the fraction toward zero (2.9 gives 2, -2.9 gives -2) and
        // keeps only the low 32 bits of values outside the int range.
        return number(function, value).intValue();
    }

    /** The argument as a double. */
    static double real(String function, Object value) throws Exception {
        // Doubles and floats are taken as they are, without going through BigDecimal.
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return number(function, value).doubleValue();
    }

    /**
     * The argument as a date-time.
     *
     * @throws Exception naming the function when the value is not a date.
     */
    static Clock date(String function, Object value) throws Exception {
        // With null as the fallback, a null result means the value is not a date.
        Clock c = ValueMath.CONVERTER.asClock(value, null);
        if (c == null) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} needs a date; [{1}] is not one.", function, ValueMath.toText(value));
        }
        return c;
    }
}
