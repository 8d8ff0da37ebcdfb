/*
 * Base for formatters of single attribute values. format checks that exactly one non-null value
 * was given, then hands it and the options to the subclass's applyFormat.
 */
package NorvaNo;

import rssbus.RSBException;

public abstract class ValueFormatter
{
  public abstract String applyFormat(String value, String[] options)
    throws RSBException;

  public String format(String[] values, String[] options)
    throws RSBException
  {
    try
    {
      if (values.length > 1) {
        throw new RSBException(StringUtil.getName(this), "This formatter accepts only single valued attributes.");
      }
      if (values.length < 1 || values[0] == null) {
        throw new RSBException(StringUtil.getName(this), "The attribute does not exist. This formatter cannot be called with nonexistent attributes.");
      }

      return applyFormat(values[0], options);
    } catch (Exception e) {
      throw new RSBException(StringUtil.getName(this), StringUtil.getMessage(e));
    }
  }
}
