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
    private static final FunctionRegistry DEFAULT = createDefault();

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
        functions.put(function.getName().toUpperCase(), function);
    }

    /** The function of the given name, or null. */
    public SqlFunction find(String name) {
        return name == null ? null : functions.get(name.toUpperCase());
    }
}
