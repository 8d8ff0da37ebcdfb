package NorvaNo;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Time stamps for records and events.
 */
public class TimeUtil
{
  /**
   * DateTimeFormatter is immutable, so a single instance is shared by all callers.
   */
  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  /** The current local time with its UTC offset, such as 2024-05-01T14:03:07.125+02:00. */
  public static String timestamp() {
    // XXX writes "Z" for a zero offset, for example 2024-05-01T12:03:07.125Z.
    return OffsetDateTime.now().format(FORMAT);
  }
}
