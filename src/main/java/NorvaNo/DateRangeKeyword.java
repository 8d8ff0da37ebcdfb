package NorvaNo;

/**
 * A date range named by a keyword in a condition: {@code WHERE Created = NEXT_MONTH} holds for the
 * dates from the range's start (inclusive) to its end (exclusive), {@code <>} for the others.
 * Subclasses give the name and the two bounds as date literals written with the connection's
 * date format: NEXT_MONTH ({@link NextMonthFunction}), TOMORROW ({@link TomorrowRange}) and
 * LAST_N_WEEKS(n) ({@link LastNWeeksRange}, n in {@link #count}).
 */
abstract class DateRangeKeyword {
    /** The connection whose date format writes the bounds. */
    protected final HttpConnection connection;
    /** How many units the range spans, for the keywords that take a number. */
    protected int count = 1;

    protected DateRangeKeyword(HttpConnection connection) {
        this.connection = connection;
    }

    /** The keyword. */
    public abstract String getName();

    /** The first moment of the range. */
    public abstract ColumnReference getStart();

    /** The first moment after the range. */
    public abstract ColumnReference getEnd();

    /** True when the date lies in the range: from its start up to, not including, its end. */
    boolean contains(Object value, ValueComparator comparator) {
        // A null value lies in no range, so the test is false for it.
        if (value == null) {
            return false;
        }
        // The bounds are fetched from the subclass on every call and are never cached here.
        Object start = ValueMath.toJava(getStart().getDataType());
        Object end = ValueMath.toJava(getEnd().getDataType());
        // The range is half-open: a value equal to the end is outside, so the end moment belongs
        // to the following range.
        return comparator.compare(value, start) >= 0 && comparator.compare(value, end) < 0;
    }

    @Override
    public String toString() {
        return getName();
    }

    /** Registers the keywords as functions giving their range (LAST_N_WEEKS takes the number of weeks). */
    static void registerAll(FunctionRegistry r) {
        SimpleSqlFunction.register(r, java.sql.Types.OTHER, 0, 0, false, (c, a) -> new NextMonthFunction(connectionOf(c, "NEXT_MONTH")),
                "NEXT_MONTH");
        SimpleSqlFunction.register(r, java.sql.Types.OTHER, 0, 0, false, (c, a) -> new TomorrowRange(connectionOf(c, "TOMORROW")),
                "TOMORROW");
        // LAST_N_WEEKS takes exactly one argument, turned into an int before the range is
        // returned; the other keywords keep the count of 1.
        SimpleSqlFunction.register(r, java.sql.Types.OTHER, 1, 1, true, (c, a) -> {
            DateRangeKeyword k = new LastNWeeksRange(connectionOf(c, "LAST_N_WEEKS"));
            k.count = SimpleSqlFunction.integer("LAST_N_WEEKS", a[0]);
            return k;
        }, "LAST_N_WEEKS");
    }

    private static HttpConnection connectionOf(EvalContext context, String name) throws Exception {
        // The bounds are written with the connection's date format, so a range cannot be built
        // without one.
        if (context == null || context.getConnection() == null) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The date range {0} needs a connection.", name);
        }
        return context.getConnection();
    }
}
