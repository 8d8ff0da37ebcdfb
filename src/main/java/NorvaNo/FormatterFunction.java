package NorvaNo;

import java.sql.Types;

/**
 * A SQL function carried out by one of the SQL-style formatters (those that take the whole
 * argument list, such as DATEPART(datepart, date) or COT(x)). The argument values are passed to
 * the formatter as text (dates in ISO form), and its text result is read back as the function's
 * result type. A null argument gives a null result.
 */
final class FormatterFunction extends SqlFunction {
    private final AbstractFormatter formatter;

    FormatterFunction(String name, int sqlType, int minArgs, int maxArgs, AbstractFormatter formatter) {
        super(name, sqlType, minArgs, maxArgs);
        this.formatter = formatter;
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        checkArguments(args);
        String[] texts = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // One null argument makes the whole result null, and the formatter is not called.
            if (args[i] == null) {
                return null;
            }
            // Dates are passed as text in this pattern, and every other value is passed through
            // ValueMath.toText.
            texts[i] = args[i] instanceof Clock ? ((Clock) args[i]).format("yyyy-MM-dd'T'HH:mm:ss.fffzzz") : ValueMath.toText(args[i]);
        }
        String result;
        try {
            result = formatter.format(texts);
        } catch (rssbus.RSBException e) {
            // The formatter's error is thrown again as a SQL error that names the function.
            throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} failed: {1}", getName(), e.getMessage());
        }
        if (result == null) {
            return null;
        }
        // A result that cannot be read as the result type is returned as text, not as an error.
        switch (getSqlType()) {
            case Types.INTEGER: {
                java.math.BigDecimal d = ValueMath.toDecimal(result);
                // Text that is not a number is returned as it is.
                return d == null ? result : ValueMath.narrow(d);
            }
            case Types.DOUBLE: {
                try {
                    return Double.parseDouble(result);
                } catch (NumberFormatException e) {
                    return result;
                }
            }
            case Types.TIMESTAMP:
            case Types.DATE:
                try {
                    return Clock.parse(result);
                } catch (IllegalArgumentException e) {
                    return result;
                }
            default:
                return result;
        }
    }

    /** Registers the functions the SQL-style formatters carry out. */
    static void registerAll(FunctionRegistry r) {
        // The two numbers are the least and most arguments the function takes, so DATEPART takes 2
        // or 3.
        r.register(new FormatterFunction("COT", Types.DOUBLE, 1, 1, new CotFormatter()));
        r.register(new FormatterFunction("DATEPART", Types.INTEGER, 2, 3, new DatePartFormatter()));
        r.register(new FormatterFunction("DATENAME", Types.VARCHAR, 2, 2, new DateNameFormatter()));
        r.register(new FormatterFunction("MONTH", Types.INTEGER, 1, 1, new MonthFormatter()));
        r.register(new FormatterFunction("LTRIM", Types.VARCHAR, 1, 1, new LTrimFormatter()));
        // DATETIMEFROMPARTS takes 7 parts and DATETIME2FROMPARTS takes 8.
        r.register(new FormatterFunction("DATETIMEFROMPARTS", Types.TIMESTAMP, 7, 7, new DateTimeFromPartsMillisFormatter()));
        r.register(new FormatterFunction("DATETIME2FROMPARTS", Types.TIMESTAMP, 8, 8, new DateTimeFromPartsFormatter()));
    }
}
