package NorvaNo;

/**
 * The patterns a date/time value is rendered with: the base pattern, and optional patterns for
 * local date-times and for values that carry a zone. A null optional pattern falls back to the
 * base pattern.
 */
public final class DateTimeFormats {
    public final String pattern;
    public final String dateTimePattern;
    public final String zonedPattern;
    public final String timePattern;

    public DateTimeFormats(String pattern, String dateTimePattern, String zonedPattern, String timePattern) {
        this.pattern = pattern;
        this.dateTimePattern = dateTimePattern;
        this.zonedPattern = zonedPattern;
        this.timePattern = timePattern;
    }

    /**
     * The value as text: a value read with a zone with the zoned pattern, a local date-time with
     * the date-time pattern, each falling back to the base pattern.
     */
    public String format(Clock value) {
        String p = pattern;
        // Type 2 picks the zoned pattern and type 1 the date-time pattern; any other type, or a
        // null optional pattern, keeps the base pattern.
        if (value.getDateType() == 2 && zonedPattern != null) {
            p = zonedPattern;
        } else if (value.getDateType() == 1 && dateTimePattern != null) {
            p = dateTimePattern;
        }
        return value.format(p);
    }
}
