package NorvaNo;

/**
 * A scalar SQL function: its name, the java.sql.Types type of its result (-99 when it depends on
 * the arguments) and how many arguments it takes. {@link #evaluate(EvalContext, Object[])} gets
 * the argument values as plain Java values (null for SQL NULL) and returns the result the same
 * way. {@link #converter} reads arguments as the types a function needs.
 */
public abstract class SqlFunction {
    private final String name;
    private final int sqlType;
    private final int minArgs;
    private final int maxArgs;

    /** Reads argument values as strings, numbers, booleans and dates. */
    protected final ValueConverter converter = ValueMath.CONVERTER;

    protected SqlFunction(String name, int sqlType, int minArgs, int maxArgs) {
        this.name = name;
        this.sqlType = sqlType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    /** A function registered in the given registry as it is made. */
    protected SqlFunction(FunctionRegistry owner, String name, int sqlType, int minArgs, int maxArgs) {
        this(name, sqlType, minArgs, maxArgs);
        // A null owner leaves the function unregistered. Registration runs before any subclass
        // constructor body, so subclass fields are still unset at that point.
        if (owner != null) {
            owner.register(this);
        }
    }

    public String getName() {
        return name;
    }

    /** The java.sql.Types type of the result; -99 when it depends on the arguments. */
    public int getSqlType() {
        return sqlType;
    }

    /** The result for the argument values. */
    public abstract Object evaluate(EvalContext context, Object[] args) throws Exception;

    /** Checks the number of arguments, then evaluates the function with them. */
    public final Object call(EvalContext context, Object[] args) throws Exception {
        // call is final, so the count check always comes before evaluate.
        checkArguments(args);
        return evaluate(context, args);
    }

    /** False for functions whose result changes from call to call (RAND). */
    public boolean isDeterministic() {
        return true;
    }

    /** True when the function compares null arguments as equal values rather than as unknown. */
    public boolean isNullSafe() {
        return false;
    }

    /**
     * Checks the number of arguments.
     *
     * @throws Exception naming the function and the numbers allowed.
     */
    protected void checkArguments(Object[] args) throws Exception {
        // A null argument array counts as zero arguments.
        checkArgumentCount(args == null ? 0 : args.length);
    }

    /**
     * Checks that a call with the given number of arguments fits the function.
     *
     * @throws Exception naming the function and the numbers allowed.
     */
    public void checkArgumentCount(int n) throws Exception {
        if (n < minArgs || n > maxArgs) {
            // A fixed count gets the shorter message.
            if (minArgs == maxArgs) {
                throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} takes {1} argument(s).", name, minArgs);
            }
            throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} takes {1} to {2} arguments.", name, minArgs, maxArgs);
        }
    }

    /** True for a SQL NULL argument. */
    protected static boolean isNull(Object value) {
        return value == null;
    }
}
