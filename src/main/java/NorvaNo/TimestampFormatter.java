package NorvaNo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the current local time with a SimpleDateFormat pattern.
 */
public class TimestampFormatter
{
  public static String formatNow(String pattern) {
    // SimpleDateFormat is not thread-safe, so each call makes its own; a bad pattern throws
    // IllegalArgumentException.
    return new SimpleDateFormat(pattern).format(new Date());
  }
}
