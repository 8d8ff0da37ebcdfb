package NorvaNo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time seen in a time zone, with calendar accessors (months 1-12, Sunday = day 0 of the
 * week), in-place arithmetic, and formatting and parsing with patterns. Patterns take the usual
 * letters (yyyy MM dd HH mm ss SSS EEE a Z X) and also fff (fraction of a second), zzz (offset as
 * +hh:mm) and tt (AM/PM).
 *
 * <p>The date type says how the value was made: 0 from an instant, 1 a local date and time read
 * without a zone, 2 a value read with an explicit zone or offset.
 */
public final class Clock implements Comparable<Clock> {
    /** 100-nanosecond ticks between 0001-01-01 and 1970-01-01. */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    /**
     * The epoch milliseconds are the value. The zone only affects field reads, formatting and
     * calendar arithmetic.
     */
    private long millis;
    private TimeZone zone;
    private int dateType;

    /** The current time in the default zone. */
    public Clock() {
        this(System.currentTimeMillis());
    }

    public Clock(long millis) {
        this.millis = millis;
        // dateType stays 0: the value is made from an instant.
        this.zone = TimeZone.getDefault();
    }

    public Clock(Date date) {
        this(date.getTime());
    }

    public Clock(int year, int month, int day) {
        this(year, month, day, 0, 0, 0, 0);
    }

    public Clock(int year, int month, int day, int hour, int minute, int second) {
        this(year, month, day, hour, minute, second, 0);
    }

    public Clock(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        this.zone = TimeZone.getDefault();
        // Each field must be in range, millisecond 0-999. LocalDateTime.of throws
        // DateTimeException otherwise.
        LocalDateTime ldt = LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1000000);
        // A local time in a DST gap is moved forward by the gap; in an overlap the earlier offset
        // is used.
        this.millis = ldt.atZone(zone.toZoneId()).toInstant().toEpochMilli();
        this.dateType = 1;
    }

    private Clock(ZonedDateTime zdt, int dateType) {
        this.millis = zdt.toInstant().toEpochMilli();
        this.zone = TimeZone.getTimeZone(zdt.getZone());
        this.dateType = dateType;
    }

    /**
     * The patterns dates are read with when no pattern is given, besides the ISO forms of
     * {@link #parse(String)}: US month/day/year and day-month-name-year forms.
     */
    public static String[] defaultFormats() {
        return new String[] {"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy hh:mm:ss tt", "MM/dd/yyyy", "dd-MMM-yyyy HH:mm:ss", "dd-MMM-yyyy"};
    }

    /** The current time. */
    public static Clock now() {
        return new Clock();
    }

    /** Today at midnight in the default zone. */
    public static Clock today() {
        LocalDate d = LocalDate.now();
        // Today's date in the default zone, at midnight in that zone.
        return new Clock(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /**
     * Reads a date, time or date-time in ISO-like form: "2024-05-01", "2024-05-01 10:20:30",
     * "2024-05-01T10:20:30.123Z", "2024-05-01T10:20:30+02:00", "10:20:30", or a whole number of
     * milliseconds since 1970.
     *
     * @throws IllegalArgumentException when the text is none of these.
     */
    public static Clock parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Cannot read a date from a null value.");
        }
        String s = text.trim();
        try {
            // parseBest keeps the richest form that parses: with an offset a ZonedDateTime, else a
            // date-time, a date or a time.
            TemporalAccessor t = FLEXIBLE.parseBest(s, ZonedDateTime::from, LocalDateTime::from,
                    LocalDate::from, LocalTime::from);
            if (t instanceof ZonedDateTime) {
                return new Clock((ZonedDateTime) t, 2);
            } else if (t instanceof LocalDateTime) {
                return new Clock(((LocalDateTime) t).atZone(ZoneId.systemDefault()), 1);
            } else if (t instanceof LocalDate) {
                return new Clock(((LocalDate) t).atStartOfDay(ZoneId.systemDefault()), 1);
            } else {
                // A time alone is placed on 1970-01-01 in the default zone.
                return new Clock(((LocalTime) t).atDate(LocalDate.of(1970, 1, 1)).atZone(ZoneId.systemDefault()), 1);
            }
        } catch (DateTimeParseException e) {
            // Only after a failed parse, and only with 9 or more digits, is the text read as epoch
            // milliseconds. "123456789" is 1970-01-02T10:17:36.789Z; "20240501" is rejected.
            if (s.matches("-?\\d{9,}")) {
                return new Clock(Long.parseLong(s));
            }
            throw new IllegalArgumentException("Cannot read a date from [" + text + "].", e);
        }
    }

    /**
     * Reads the text with the given pattern; a text without zone is taken in the default zone.
     *
     * @throws IllegalArgumentException when the text does not match the pattern.
     */
    public static Clock parse(String text, String pattern) {
        return parse(text, pattern, true);
    }

    private static Clock parse(String text, String pattern, boolean retry) {
        if (StringUtil.isNullOrEmpty(pattern)) {
            return parse(text);
        }
        if (pattern.equalsIgnoreCase("UNIX")) {
            // seconds since 1970, possibly with a fraction or an exponent (1.7E9)
            try {
                // 1.7E9 seconds becomes 1700000000000 ms. longValue drops any digits past the
                // millisecond.
                return new Clock(new java.math.BigDecimal(text.trim()).movePointRight(3).longValue());
            } catch (NumberFormatException | NullPointerException e) {
                throw new IllegalArgumentException("Cannot read a date from [" + text + "] as seconds since 1970.", e);
            }
        }
        try {
            String javaPattern = toJavaPattern(pattern);
            DateTimeFormatterBuilder b = new DateTimeFormatterBuilder().parseCaseInsensitive()
                    .appendPattern(javaPattern);
            // With no hour letter outside quotes, the hour defaults to 0, so a date-only pattern
            // still yields a LocalDateTime.
            if (!javaPattern.replaceAll("'[^']*'", "").matches(".*[HhKk].*")) {
                b.parseDefaulting(ChronoField.HOUR_OF_DAY, 0);
            }
            // Locale.US fixes the month names, the day names and the AM/PM markers that are read.
            DateTimeFormatter f = b.toFormatter(Locale.US);
            TemporalAccessor t = f.parseBest(text.trim(), ZonedDateTime::from, OffsetDateTime::from,
                    LocalDateTime::from);
            if (t instanceof ZonedDateTime) {
                return new Clock((ZonedDateTime) t, 2);
            } else if (t instanceof OffsetDateTime) {
                return new Clock(((OffsetDateTime) t).toZonedDateTime(), 2);
            }
            return new Clock(((LocalDateTime) t).atZone(ZoneId.systemDefault()), 1);
        } catch (DateTimeParseException e) {
            // A fraction of a second is optional when reading: ".fff" matches a value without one,
            // and a value with one is read by a pattern without it.
            if (retry && pattern.contains(".f") && !text.matches(".*:\\d\\d\\.\\d+.*")) {
                return parse(text, pattern.replaceFirst("\\.f+", ""), false);
            } else if (retry && !pattern.contains(".f") && pattern.contains("ss") && text.matches(".*:\\d\\d\\.\\d+.*")) {
                return parse(text, pattern.replaceFirst("ss", "ss." + "f".repeat(fractionDigits(text))), false);
            }
            throw new IllegalArgumentException("Cannot read a date from [" + text + "] with the format [" + pattern + "].", e);
        }
    }

    private static int fractionDigits(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(":\\d\\d\\.(\\d+)").matcher(text);
        // The digit count is clamped to 1-9, the range java.time fractions allow; it is 3 when no
        // fraction is found.
        return m.find() ? Math.max(1, Math.min(9, m.group(1).length())) : 3;
    }

    /**
     * Every part is optional: a date, a date-time with 'T' or a space, a time, then an offset as
     * +HH:MM, +HHMM or Z.
     */
    private static final DateTimeFormatter FLEXIBLE = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .optionalStart()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .optionalStart().appendLiteral('T').optionalEnd()
            .optionalStart().appendLiteral(' ').optionalEnd()
            .optionalEnd()
            .optionalStart()
            .appendValue(ChronoField.HOUR_OF_DAY, 2).appendLiteral(':')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .optionalStart().appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE, 2).optionalEnd()
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .optionalEnd()
            .optionalStart().appendLiteral(' ').optionalEnd()
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .toFormatter(Locale.US);

    private ZonedDateTime zoned() {
        // Fields are read through the current zone, so setTimeZone changes what the getters return
        // but not the instant.
        return Instant.ofEpochMilli(millis).atZone(zone.toZoneId());
    }

    private void set(ZonedDateTime zdt) {
        // Only the instant changes; the zone and the date type stay.
        this.millis = zdt.toInstant().toEpochMilli();
    }

    public int getYear() {
        return zoned().getYear();
    }

    /** The month, 1 to 12. */
    public int getMonth() {
        return zoned().getMonthValue();
    }

    /** The day of the month, 1 to 31. */
    public int getDay() {
        return zoned().getDayOfMonth();
    }

    public int getHour() {
        return zoned().getHour();
    }

    public int getMinute() {
        return zoned().getMinute();
    }

    public int getSecond() {
        return zoned().getSecond();
    }

    public int getMillisecond() {
        return zoned().getNano() / 1000000;
    }

    /** The day of the week, Sunday = 0 to Saturday = 6. */
    public int getDayOfWeek() {
        // DayOfWeek runs from Monday 1 to Sunday 7; % 7 turns Sunday into 0.
        return zoned().getDayOfWeek().getValue() % 7;
    }

    /** The day of the year, 1 to 366. */
    public int getDayOfYear() {
        return zoned().getDayOfYear();
    }

    public int getDaysInMonth() {
        return zoned().toLocalDate().lengthOfMonth();
    }

    /**
     * Calendar days in the zone: across a DST change the wall time stays and the elapsed hours
     * differ.
     */
    public void addDays(int days) {
        set(zoned().plusDays(days));
    }

    /**
     * plusMonths clamps to the last day of the month: January 31 plus one month is February 28 or
     * 29.
     */
    public void addMonths(int months) {
        set(zoned().plusMonths(months));
    }

    public void addMinutes(int minutes) {
        set(zoned().plusMinutes(minutes));
    }

    public long getTimeInMillis() {
        return millis;
    }

    /** 100-nanosecond ticks since 0001-01-01 UTC. */
    public long getTicks() {
        // 1970-01-01 gives 621355968000000000; each millisecond adds 10000 ticks.
        return millis * 10000L + TICKS_AT_EPOCH;
    }

    public TimeZone getTimeZone() {
        return zone;
    }

    public void setTimeZone(TimeZone zone) {
        // A null zone means the default zone, so zone is never null.
        this.zone = zone == null ? TimeZone.getDefault() : zone;
    }

    /** 0 made from an instant, 1 a local date-time read without zone, 2 read with a zone. */
    public int getDateType() {
        return dateType;
    }

    public Date toDate() {
        return new Date(millis);
    }

    /** The same instant seen in UTC. */
    public Clock toUtc() {
        Clock c = new Clock(millis);
        c.zone = TimeZone.getTimeZone("UTC");
        // Marks the copy as carrying an explicit zone.
        c.dateType = 2;
        return c;
    }

    /**
     * Formats the value in its zone with the given pattern (see the class comment); "file" gives
     * the Windows file time (100-nanosecond ticks since 1601-01-01 UTC).
     */
    public String format(String pattern) {
        if ("file".equals(pattern)) {
            // 504911232000000000 ticks are the 584388 days from 0001-01-01 to 1601-01-01, four
            // 400-year cycles of 146097 days.
            return String.valueOf(getTicks() - 504911232000000000L);
        }
        return DateTimeFormatter.ofPattern(toJavaPattern(pattern), Locale.US).format(zoned());
    }

    /** Formats the value in its zone with the pattern, month and day names in the locale. */
    public String format(String pattern, Locale locale) {
        return DateTimeFormatter.ofPattern(toJavaPattern(pattern), locale == null ? Locale.US : locale).format(zoned());
    }

    @Override
    public int compareTo(Clock other) {
        // Order and equality use the instant alone; values in different zones or with different
        // date types are equal when their milliseconds match.
        return Long.compare(millis, other.millis);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Clock && ((Clock) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    /** ISO text of the value in its zone, e.g. 2024-05-01T10:20:30.000+02:00. */
    @Override
    public String toString() {
        // fff becomes SSS and zzz becomes xxx, so UTC prints +00:00, not Z.
        return format("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
    }

    /**
     * The pattern of a one-letter standard specifier (en-US): d short date, D long date, f long
     * date/short time, F long date/time, g short date/short time, G short date/long time, M month
     * and day, o round trip, r RFC1123, s sortable, t short time, T long time, u universal
     * sortable, Y year and month; null for any other pattern.
     */
    private static String standardPattern(String pattern) {
        // Only a single letter is a standard specifier; "dd" and longer patterns go through the
        // letter translation.
        if (pattern == null || pattern.length() != 1) {
            return null;
        }
        switch (pattern.charAt(0)) {
            case 'd': return "M/d/yyyy";
            case 'D': return "EEEE, MMMM d, yyyy";
            case 'f': return "EEEE, MMMM d, yyyy h:mm a";
            case 'F': return "EEEE, MMMM d, yyyy h:mm:ss a";
            case 'g': return "M/d/yyyy h:mm a";
            case 'G': return "M/d/yyyy h:mm:ss a";
            case 'm': case 'M': return "MMMM d";
            // Seven fraction digits; since the value holds only milliseconds, the last four are
            // always 0.
            case 'o': case 'O': return "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSxxx";
            case 'r': case 'R': return "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
            case 's': return "yyyy-MM-dd'T'HH:mm:ss";
            case 't': return "h:mm a";
            case 'T': return "h:mm:ss a";
            case 'u': return "yyyy-MM-dd HH:mm:ss'Z'";
            case 'y': case 'Y': return "MMMM yyyy";
            default: return null;
        }
    }

    /**
     * Turns the extra pattern letters into java.time ones: fff.. to SSS.., zzz to xxx, tt to a,
     * and an unquoted Z to X so that a literal "Z" designator is read and written for UTC.
     */
    static String toJavaPattern(String pattern) {
        String standard = standardPattern(pattern);
        if (standard != null) {
            return standard;
        }
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            // Quoted text is copied unchanged, quotes included; a doubled '' toggles twice and
            // stays a literal quote.
            if (c == '\'') {
                quoted = !quoted;
                out.append(c);
                i++;
                continue;
            }
            if (quoted) {
                out.append(c);
                i++;
                continue;
            }
            // Runs of one letter are translated together: "ffff" gives "SSSS".
            int run = 1;
            while (i + run < pattern.length() && pattern.charAt(i + run) == c) {
                run++;
            }
            String repl;
            switch (c) {
                case 'f':
                    repl = "S".repeat(run);
                    break;
                case 'z':
                    // zzz and longer give +hh:mm. z or zz give x: hours, plus minutes only when
                    // they are not zero, as in +02 or +0530.
                    repl = run >= 3 ? "xxx" : "x";
                    break;
                case 't':
                    // Any run of t becomes a single a, the AM/PM marker.
                    repl = "a";
                    break;
                case 'Z':
                    // X writes and reads "Z" for a zero offset. Runs are capped at XXX, the +hh:mm
                    // form.
                    repl = "X".repeat(Math.min(run, 3));
                    break;
                default:
                    // Other letters pass through unchanged; java.time rejects the ones it does not
                    // know with IllegalArgumentException.
                    repl = String.valueOf(c).repeat(run);
                    break;
            }
            out.append(repl);
            i += run;
        }
        return out.toString();
    }
}
