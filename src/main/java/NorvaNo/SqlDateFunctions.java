package NorvaNo;

import java.sql.Types;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Locale;

/**
 * The date and time functions of the SQL dialect: the current time, parts of a date, date
 * arithmetic (DATEADD, DATEDIFF) and dates made from parts. Date parts are named as in
 * DATEPART: year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d),
 * week (wk, ww), weekday (dw, w), hour (hh), minute (mi, n), second (ss, s), millisecond (ms).
 * Dates are read from date values or from text; a null argument gives a null result.
 */
final class SqlDateFunctions {
    private SqlDateFunctions() {
    }

    static void registerAll(FunctionRegistry r) {
        // Now in the clock's local zone; the next group converts to UTC.
        SimpleSqlFunction.register(r, Types.TIMESTAMP, 0, 0, false, (c, a) -> Clock.now(),
                "GETDATE", "NOW", "LOCALTIMESTAMP");
        SimpleSqlFunction.register(r, Types.TIMESTAMP, 0, 0, false, (c, a) -> Clock.now().toUtc(),
                "GETUTCDATE", "UTC_TIMESTAMP", "SYSUTCDATETIME");
        SimpleSqlFunction.register(r, Types.DATE, 0, 0, false, (c, a) -> Clock.today(),
                "CURRENT_DATE", "CURDATE", "TODAY");
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> SimpleSqlFunction.date("YEAR", a[0]).getYear(),
                "YEAR");
        // With months numbered 1 to 12, April gives (4 - 1) / 3 + 1 = 2 and December gives 4.
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> (SimpleSqlFunction.date("QUARTER", a[0]).getMonth() - 1) / 3 + 1,
                "QUARTER");
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> SimpleSqlFunction.date("DAYOFMONTH", a[0]).getDay(),
                "DAYOFMONTH");
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> SimpleSqlFunction.date("DAYOFYEAR", a[0]).getDayOfYear(),
                "DAYOFYEAR");
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> SimpleSqlFunction.date("DAYOFWEEK", a[0]).getDayOfWeek() + 1,
                "DAYOFWEEK");
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> week(SimpleSqlFunction.date("WEEK", a[0])),
                "WEEK");
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> SimpleSqlFunction.date("MINUTE", a[0]).getMinute(),
                "MINUTE");
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> SimpleSqlFunction.date("SECOND", a[0]).getSecond(),
                "SECOND");
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 1, true, (c, a) -> SimpleSqlFunction.date("MONTHNAME", a[0]).format("MMMM"),
                "MONTHNAME");
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 1, true, (c, a) -> SimpleSqlFunction.date("DAYNAME", a[0]).format("EEEE"),
                "DAYNAME");
        SimpleSqlFunction.register(r, Types.TIMESTAMP, 3, 3, true, (c, a) -> dateAdd(a),
                "DATEADD");
        SimpleSqlFunction.register(r, Types.INTEGER, 3, 3, true, (c, a) -> dateDiff(a),
                "DATEDIFF");
        SimpleSqlFunction.register(r, Types.DATE, 1, 2, true, (c, a) -> endOfMonth("EOMONTH", a),
                "EOMONTH", "LAST_DAY");
        SimpleSqlFunction.register(r, Types.DATE, 3, 3, true, (c, a) -> fromParts("DATEFROMPARTS", a),
                "DATEFROMPARTS");
    }

    /** The week of the year, weeks starting on Sunday, the week of January 1 being week 1. */
    private static int week(Clock c) {
        // Minimal days 1 makes the week holding January 1 week 1, however short. If January 1 is a
        // Saturday, the next day is already week 2.
        return local(c).toLocalDate().get(WeekFields.of(DayOfWeek.SUNDAY, 1).weekOfYear());
    }

    private static LocalDateTime local(Clock c) {
        // Goes through epoch milliseconds and the clock's own zone, so the fields are those of
        // that zone.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(c.getTimeInMillis()), c.getTimeZone().toZoneId());
    }

    /** The date parts DATEADD and DATEDIFF count in. */
    enum Part {
        /**
         * The parts of a day or longer have no unit. The default branches of dateAdd and dateDiff
         * read unit.unit, so such a part needs its own case there.
         */
        YEAR, QUARTER, MONTH, WEEK, DAY, HOUR(ChronoUnit.HOURS), MINUTE(ChronoUnit.MINUTES), SECOND(ChronoUnit.SECONDS),
        MILLISECOND(ChronoUnit.MILLIS);

        /** The time unit of the parts shorter than a day, else null. */
        final ChronoUnit unit;

        Part() {
            this(null);
        }

        Part(ChronoUnit unit) {
            this.unit = unit;
        }
    }

    /** The date part of a part name, as DATEPART names them. */
    static Part unit(String function, Object part) throws Exception {
        // Null becomes the empty name and ends in the unknown-part error. The lowercase uses
        // Locale.ROOT so names match whatever the default locale.
        String p = part == null ? "" : ValueMath.toText(part).trim().toLowerCase(Locale.ROOT);
        switch (p) {
            case "year": case "yy": case "yyyy":
                return Part.YEAR;
            case "quarter": case "qq": case "q":
                return Part.QUARTER;
            case "month": case "mm": case "m":
                return Part.MONTH;
            // Day of year and weekday count as whole days in DATEADD and DATEDIFF.
            case "dayofyear": case "dy": case "y": case "day": case "dd": case "d": case "weekday": case "dw": case "w":
                return Part.DAY;
            case "week": case "wk": case "ww":
                return Part.WEEK;
            case "hour": case "hh":
                return Part.HOUR;
            case "minute": case "mi": case "n":
                return Part.MINUTE;
            case "second": case "ss": case "s":
                return Part.SECOND;
            case "millisecond": case "ms":
                return Part.MILLISECOND;
            default:
                throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} does not know the date part [{1}].", function, ValueMath.toText(part));
        }
    }

    /** DATEADD(part, number, date): the date moved by the number of parts. */
    private static Object dateAdd(Object[] a) throws Exception {
        Part unit = unit("DATEADD", a[0]);
        long n = SimpleSqlFunction.number("DATEADD", a[1]).longValue();
        Clock from = SimpleSqlFunction.date("DATEADD", a[2]);
        // A copy, so the argument's clock is not changed. The zone is copied so day and month
        // steps follow the same zone.
        Clock c = new Clock(from.getTimeInMillis());
        c.setTimeZone(from.getTimeZone());
        switch (unit) {
            case YEAR:
                // A count beyond the int range throws ArithmeticException rather than wrapping.
                c.addMonths(Math.toIntExact(n * 12));
                break;
            case QUARTER:
                c.addMonths(Math.toIntExact(n * 3));
                break;
            case MONTH:
                c.addMonths(Math.toIntExact(n));
                break;
            case WEEK:
                c.addDays(Math.toIntExact(n * 7));
                break;
            case DAY:
                c.addDays(Math.toIntExact(n));
                break;
            default: {
                // Parts shorter than a day add elapsed time, not calendar fields: 3 hours adds
                // 10,800,000 ms.
                Clock moved = new Clock(c.getTimeInMillis() + unit.unit.getDuration().toMillis() * n);
                moved.setTimeZone(c.getTimeZone());
                return moved;
            }
        }
        return c;
    }

    /**
     * DATEDIFF(part, start, end): the number of part boundaries crossed from start to end (so
     * DATEDIFF(day, '2024-01-01 23:00', '2024-01-02 01:00') is 1); negative when end is before
     * start.
     */
    private static Object dateDiff(Object[] a) throws Exception {
        Part unit = unit("DATEDIFF", a[0]);
        LocalDateTime s = local(SimpleSqlFunction.date("DATEDIFF", a[1]));
        LocalDateTime e = local(SimpleSqlFunction.date("DATEDIFF", a[2]));
        long diff;
        switch (unit) {
            case YEAR:
                diff = e.getYear() - s.getYear();
                break;
            case QUARTER:
                // Quarters are counted as year * 4 + quarter index, so December to the next
                // January is 1.
                diff = (e.getYear() * 4L + (e.getMonthValue() - 1) / 3) - (s.getYear() * 4L + (s.getMonthValue() - 1) / 3);
                break;
            case MONTH:
                diff = (e.getYear() * 12L + e.getMonthValue()) - (s.getYear() * 12L + s.getMonthValue());
                break;
            case WEEK: {
                // Both dates move back to their Sunday, so weeks count Sunday boundaries: a
                // Saturday to the next day is 1 week.
                LocalDate ws = s.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                LocalDate we = e.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                diff = ChronoUnit.WEEKS.between(ws, we);
                break;
            }
            case DAY:
                // Dates only, so the time of day never counts.
                diff = ChronoUnit.DAYS.between(s.toLocalDate(), e.toLocalDate());
                break;
            default:
                // Truncating both ends counts unit boundaries: 10:59 to 11:01 is 1 hour.
                diff = unit.unit.between(s.truncatedTo(unit.unit), e.truncatedTo(unit.unit));
                break;
        }
        // Milliseconds leave the int range after about 24.8 days (2^31 ms), so this check is
        // reachable.
        if (diff > Integer.MAX_VALUE || diff < Integer.MIN_VALUE) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The function {0} resulted in an overflow.", "DATEDIFF");
        }
        return (int) diff;
    }

    /** EOMONTH(date[, months]): the last day of the month of the date, moved by the months. */
    private static Object endOfMonth(String name, Object[] a) throws Exception {
        Clock c = SimpleSqlFunction.date(name, a[0]);
        LocalDate d = local(c).toLocalDate();
        if (a.length > 1) {
            // The months are added before taking the last day. Doing it the other way round, a
            // month end of 28 days plus one month would land on the 28th of the next month.
            d = d.plusMonths(SimpleSqlFunction.integer(name, a[1]));
        }
        d = d.with(TemporalAdjusters.lastDayOfMonth());
        // The time of day is dropped.
        return new Clock(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /** DATEFROMPARTS(year, month, day). */
    private static Object fromParts(String name, Object[] a) throws Exception {
        // Fractions are dropped: 5.9 gives 5.
        int y = SimpleSqlFunction.integer(name, a[0]);
        int m = SimpleSqlFunction.integer(name, a[1]);
        int d = SimpleSqlFunction.integer(name, a[2]);
        try {
            // A part out of range that the Clock constructor reports as DateTimeException becomes
            // the SQL error.
            return new Clock(y, m, d);
        } catch (java.time.DateTimeException e) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Cannot construct data type date, some of the arguments have values which are not valid.");
        }
    }
}
