package NorvaNo;

import rssbus.RSBException;

/**
 * Base of the formatters that return the current time as a UTC datetime value
 * ("yyyy-MM-dd HH:mm:ss.fff"); they take no arguments.
 */
public abstract class UtcDateTimeFormatter
{
  public abstract String info();

  public String format(String[] values, String[] params) throws RSBException
  {
    // Both arguments are ignored, and each call reads the clock anew.
    return Clock.now().toUtc().format("yyyy-MM-dd HH:mm:ss.fff");
  }
}
