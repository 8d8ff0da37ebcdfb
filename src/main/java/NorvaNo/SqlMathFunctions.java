package NorvaNo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * The numeric functions of the SQL dialect: absolute value, rounding, roots, logarithms,
 * trigonometry and signs. A null argument gives a null result; an argument that is not a number
 * is an error naming the function. Whole numbers stay whole where the result is whole (ABS,
 * SIGN, CEILING, FLOOR, ROUND, MOD); the others give a double.
 */
final class SqlMathFunctions {
    private SqlMathFunctions() {
    }

    /** A function of one double that gives a double. */
    private interface Real {
        double apply(double x);
    }

    static void registerAll(FunctionRegistry r) {
        SimpleSqlFunction.register(r, -99, 1, 1, true, (c, a) -> narrow("ABS", a[0], SimpleSqlFunction.number("ABS", a[0]).abs()),
                "ABS");
        // Always -1, 0 or 1, as an int.
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> SimpleSqlFunction.number("SIGN", a[0]).signum(),
                "SIGN");
        SimpleSqlFunction.register(r, -99, 1, 1, true, (c, a) -> narrow("CEILING", a[0], SimpleSqlFunction.number("CEILING", a[0]).setScale(0, RoundingMode.CEILING)),
                "CEILING", "CEIL");
        SimpleSqlFunction.register(r, -99, 1, 1, true, (c, a) -> narrow("FLOOR", a[0], SimpleSqlFunction.number("FLOOR", a[0]).setScale(0, RoundingMode.FLOOR)),
                "FLOOR");
        SimpleSqlFunction.register(r, -99, 1, 3, true, (c, a) -> round(a),
                "ROUND");
        SimpleSqlFunction.register(r, -99, 2, 2, true, (c, a) -> ValueMath.modulo(SimpleSqlFunction.number("MOD", a[0]), SimpleSqlFunction.number("MOD", a[1])),
                "MOD");
        SimpleSqlFunction.register(r, Types.DOUBLE, 0, 0, false, (c, a) -> Math.PI,
                "PI");
        real(r, "SQRT", Math::sqrt);
        real(r, "SQUARE", x -> x * x);
        real(r, "EXP", Math::exp);
        real(r, "LOG10", Math::log10);
        real(r, "LN", Math::log);
        real(r, "SIN", Math::sin);
        real(r, "COS", Math::cos);
        real(r, "TAN", Math::tan);
        real(r, "ASIN", Math::asin);
        real(r, "ACOS", Math::acos);
        real(r, "ATAN", Math::atan);
        real(r, "DEGREES", Math::toDegrees);
        real(r, "RADIANS", Math::toRadians);
        SimpleSqlFunction.register(r, Types.DOUBLE, 1, 2, true, (c, a) -> log(a),
                "LOG");
    }

    private static void real(FunctionRegistry r, String name, Real f) {
        SimpleSqlFunction.register(r, Types.DOUBLE, 1, 1, true, (c, a) -> {
            double x = SimpleSqlFunction.real(name, a[0]);
            double y = f.apply(x);
            // A NaN or infinite result, as from SQRT(-1), LOG10(0) or ASIN(2), becomes an SQL
            // error instead of a value.
            if (Double.isNaN(y) || Double.isInfinite(y)) {
                throw ExceptionHelper.create(ErrorCategory.SQL, "An invalid floating point operation occurred in the function {0}.", name);
            }
            return y;
        }, name);
    }

    /** LOG(x) is the natural logarithm; LOG(x, base) the logarithm to the base. */
    private static Object log(Object[] a) throws Exception {
        double x = SimpleSqlFunction.real("LOG", a[0]);
        double y = Math.log(x);
        if (a.length > 1) {
            // LOG(8, 2) is 3. A base of 1 divides by ln 1 = 0, and the error below catches it.
            y = y / Math.log(SimpleSqlFunction.real("LOG", a[1]));
        }
        if (Double.isNaN(y) || Double.isInfinite(y)) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "An invalid floating point operation occurred in the function {0}.", "LOG");
        }
        return y;
    }

    /**
     * ROUND(x[, digits[, truncate]]): rounded half away from zero to the digits (negative digits
     * round left of the point); a non-zero third argument truncates instead.
     */
    private static Object round(Object[] a) throws Exception {
        BigDecimal d = SimpleSqlFunction.number("ROUND", a[0]);
        int digits = a.length > 1 ? SimpleSqlFunction.integer("ROUND", a[1]) : 0;
        boolean truncate = a.length > 2 && SimpleSqlFunction.integer("ROUND", a[2]) != 0;
        // BigDecimal HALF_UP rounds half away from zero (-2.5 gives -3); DOWN truncates toward
        // zero (1.99 to one digit gives 1.9).
        BigDecimal rounded = d.setScale(digits, truncate ? RoundingMode.DOWN : RoundingMode.HALF_UP);
        if (digits < 0) {
            // ROUND(1234.5, -2) gives 1.2E+3 with scale -2; rescaling gives 1200 and never needs
            // rounding.
            rounded = rounded.setScale(0);
        }
        return narrow("ROUND", a[0], rounded);
    }

    /** The result in the kind of the argument: a double stays a double, whole numbers stay whole. */
    private static Object narrow(String name, Object arg, BigDecimal result) {
        if (arg instanceof Double || arg instanceof Float) {
            return result.doubleValue();
        }
        // A decimal with fraction digits keeps its scale: ABS(-2.50) gives 2.50.
        if (arg instanceof BigDecimal && ((BigDecimal) arg).scale() > 0) {
            return result;
        }
        // Whole results get scale 0 before narrowing (1.2E+3 becomes 1200); other results stay
        // BigDecimal, so ROUND('2.567', 1) gives 2.6.
        return ValueMath.narrow(result.stripTrailingZeros().scale() <= 0 ? result.setScale(0, RoundingMode.UNNECESSARY) : result);
    }
}
