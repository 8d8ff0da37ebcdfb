package NorvaNo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scalar functions statements can call, by name (case does not matter): the function classes
 * (ATAN2, CASE, CONTAINS, DAY, FORMAT, HOUR, POWER, RAND, LDQUARTER, SUBSTRING_INDEX, SYSDATETIME,
 * CURRENT_TIMESTAMP, ASCII, SYSTEM_VARIABLE), the text, number, date and choice functions of
 * {@link SqlStringFunctions}, {@link SqlMathFunctions}, {@link SqlDateFunctions} and
 * {@link SqlMiscFunctions}, and the functions the SQL-style formatters carry out
 * ({@link FormatterFunction}).
 */
public class FunctionRegistry {
    /**
     * The registry is built once, when the class loads. Functions registered on it later apply
     * wherever the default registry is used.
     */
    private static final FunctionRegistry DEFAULT = createDefault();

    /**
     * ConcurrentHashMap lets register and find run from several threads.
     */
    private final Map<String, SqlFunction> functions = new ConcurrentHashMap<String, SqlFunction>();

    /** The registry with the built-in functions. */
    public static FunctionRegistry getDefault() {
        return DEFAULT;
    }

    private static FunctionRegistry createDefault() {
        FunctionRegistry r = new FunctionRegistry();
        r.register(new Atan2Function());
        r.register(new CaseFunction());
        r.register(new ContainsFunction());
        r.register(new CurrentTimestampFunction());
        r.register(new DayFunction());
        r.register(new FormatFunction());
        r.register(new HourFunction());
        r.register(new PowerFunction());
        r.register(new QuarterEndFunction());
        r.register(new RandomFunction());
        r.register(new SysDateTimeFunction());
        new SubstringIndexFunction(r);
        // A later registration replaces an earlier one of the same name, so this order decides
        // which function a shared name gets.
        SqlStringFunctions.registerAll(r);
        SqlMathFunctions.registerAll(r);
        SqlDateFunctions.registerAll(r);
        SqlMiscFunctions.registerAll(r);
        FormatterFunction.registerAll(r);
        DateRangeKeyword.registerAll(r);
        return r;
    }

    /** Adds a function, replacing one of the same name. */
    public void register(SqlFunction function) {
        // Keys are stored upper-cased so that find works without regard to case.
        functions.put(function.getName().toUpperCase(), function);
    }

    /**
     * Whether a call can be run: a function of its name that takes its number of arguments is
     * registered.
     */
    public Lookup lookup(FunctionCall call) {
        SqlFunction f = find(call.getName());
        if (f != null) {
            try {
                // A count the function refuses marks the call as unsupported instead of throwing.
                f.checkArgumentCount(call.getArguments().size());
            } catch (Exception e) {
                f = null;
            }
        }
        return new Lookup(f != null);
    }

    /** What {@link #lookup(FunctionCall)} finds out about a call. */
    public static final class Lookup {
        private final boolean supported;

        Lookup(boolean supported) {
            this.supported = supported;
        }

        /** True when the registry runs the call. */
        public boolean isSupported() {
            return supported;
        }
    }

    /**
     * The absolute value of a number (the ABS function), as a value of the SQL type: a decimal
     * type gets the scale, rounded with the mode (HALF_UP when null).
     */
    public Object abs(Object value, int sqlType, int scale, java.math.RoundingMode rounding) throws Exception {
        // ABS is found in this registry and run with the default context. A null result stays
        // null.
        Object result = find("ABS").call(EvalContext.getDefault(), new Object[] {value});
        if (result == null) {
            return null;
        }
        if (sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.NUMERIC) {
            // With DECIMAL and scale 2, -2.345 gives 2.35 under HALF_UP.
            return ValueMath.toDecimal(result).setScale(scale, rounding == null ? java.math.RoundingMode.HALF_UP : rounding);
        }
        return ValueMath.toJava(ValueMath.toTyped(result, sqlType));
    }

    /** The function of the given name, or null. */
    public SqlFunction find(String name) {
        // A null name gives null.
        return name == null ? null : functions.get(name.toUpperCase());
    }
}
