package NorvaNo;

import rssbus.RSBException;

/**
 * Parts of a datetime value given as text, for the DAY and MONTH function formatters.
 */
class DateFunctions
{
  /** The day of the month of the date. */
  public String format(String date, String[] options) throws RSBException
  {
    return Integer.toString(parse(date, "DAY").getDay());
  }

  /** The month (1 to 12) of the date. */
  public String getMonth(String date, String[] options) throws RSBException
  {
    return Integer.toString(parse(date, "MONTH").getMonth());
  }

  /**
   * A date that does not parse becomes an RSBException named after the calling function (DAY or
   * MONTH), not the parse error.
   */
  private static Clock parse(String date, String function) throws RSBException
  {
    try
    {
      return Clock.parse(date);
    }
    catch (IllegalArgumentException e)
    {
      throw new RSBException(function, "Invalid date-time string.");
    }
  }
}
