package NorvaNo;

import rssbus.RSBException;

/**
 * Base of the formatters that read the attribute's value and may also be called when the
 * attribute is not set (the value is then null), such as def().
 */
public abstract class FormatterBase
{
  public String format(String[] values, String[] params) throws RSBException
  {
    // Only the first value is read. Null or no values give null, as when the attribute is not set.
    String value = values == null || values.length == 0 ? null : values[0];
    // Null parameters become an empty array, so evaluate never gets null parameters.
    return evaluate(value, params == null ? new String[0] : params);
  }

  /** Formats the value (null when the attribute is not set) with the parameters. */
  public abstract String evaluate(String value, String[] parameters) throws RSBException;
}
