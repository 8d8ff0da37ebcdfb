package NorvaNo;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The settings a value cast ({@link ValueConverter3}) converts with: the time zone of the source
 * values, and the pattern and locale that dates are written as text with (the pattern may be
 * empty: the cast then uses its own).
 */
public class CastContext {
    /**
     * Each instance takes the JVM default time zone current at its creation, and the US locale.
     */
    public TimeZone timeZone = TimeZone.getDefault();
    public String format = "";
    public Locale formatOptions = Locale.US;
}
