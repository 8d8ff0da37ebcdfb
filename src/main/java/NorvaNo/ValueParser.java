package NorvaNo;

import rssbus.RSBException;

/**
 * Reads numbers given to the SQL function formatters as text.
 */
final class ValueParser
{
  private ValueParser()
  {
  }

  /** Reads a number into result[0]; returns false when the text is no number. */
  static boolean parseDouble(String text, double[] result)
  {
    if (text == null) return false;
    try
    {
      // Surrounding spaces are dropped, so " 12 " reads as 12; Double.parseDouble also takes forms
      // such as "1e3" and "NaN".
      result[0] = Double.parseDouble(text.trim());
      return true;
    }
    catch (NumberFormatException e)
    {
      // result[0] keeps whatever it held before, so callers must check the return value.
      return false;
    }
  }

  /** Reports that the function got a value that is no number. */
  static void reportInvalidNumber(String function, String value) throws RSBException
  {
    throw new RSBException(function, "The value '" + value + "' is not a valid number.");
  }
}
