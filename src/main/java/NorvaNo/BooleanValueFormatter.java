package NorvaNo;

import rssbus.RSBException;

/**
 * Writes a boolean value as "true" or "false"; it reads true, yes, on and 1 (and their opposites)
 * in any case.
 */
class BooleanValueFormatter extends ValueFormatter
{
  @Override
  public String applyFormat(String value, String[] options) throws RSBException
  {
    // Trimmed and lower-cased first, so " YES " reads as true. A null value throws before any
    // check.
    String v = value.trim().toLowerCase();
    if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) return "true";
    if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) return "false";
    // The first option names the value in the error, else "boolean".
    String name = options != null && options.length > 0 ? options[0] : "boolean";
    throw new RSBException(name, "The value '" + value + "' is not a valid boolean.");
  }
}
