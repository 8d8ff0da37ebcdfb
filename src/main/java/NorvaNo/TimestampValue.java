package NorvaNo;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * A timestamp with nanosecond precision seen in a time zone. Ordered by instant.
 */
public final class TimestampValue implements Comparable<TimestampValue> {

    /** How a timestamp is written: the pattern (see Clock for the letters). */
    public static final class FormatOptions {
        public String pattern;
    }

    private final Instant instant;
    private final ZoneId zone;

    public TimestampValue(Instant instant, ZoneId zone) {
        this.instant = instant;
        this.zone = zone == null ? ZoneId.systemDefault() : zone;
    }

    /** The instant of a JDBC timestamp, in the default time zone. */
    public TimestampValue(java.sql.Timestamp timestamp) {
        this(timestamp.toInstant(), null);
    }

    public Instant toInstant() {
        return instant;
    }

    public String format(FormatOptions options) {
        return DateTimeFormatter.ofPattern(Clock.toJavaPattern(options.pattern), Locale.US)
                .format(instant.atZone(zone));
    }

    @Override
    public int compareTo(TimestampValue other) {
        return instant.compareTo(other.instant);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimestampValue && ((TimestampValue) o).instant.equals(instant);
    }

    @Override
    public int hashCode() {
        return instant.hashCode();
    }

    @Override
    public String toString() {
        return instant.atZone(zone).toOffsetDateTime().toString();
    }
}
