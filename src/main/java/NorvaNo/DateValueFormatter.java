package NorvaNo;

import rssbus.RSBException;

/**
 * Writes a date or datetime value in the pattern given as first option (the datetime's own form
 * when there is none).
 */
class DateValueFormatter extends ValueFormatter
{
  @Override
  public String applyFormat(String value, String[] options) throws RSBException
  {
    Clock c;
    try
    {
      c = Clock.parse(value);
    }
    catch (IllegalArgumentException e)
    {
      throw new RSBException("date", "The value '" + value + "' is not a valid date.");
    }
    // A missing, null or empty first option writes the datetime in its own toString form instead
    // of a pattern.
    String pattern = options != null && options.length > 0 ? options[0] : null;
    return pattern == null || pattern.length() == 0 ? c.toString() : c.format(pattern);
  }
}
