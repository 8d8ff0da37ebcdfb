/*
 * Boolean AND formatter for RSB templates: the attribute value and the first parameter are each
 * parsed as booleans, and the result is the string true only when both parse to true.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class AndFormatter
  extends ValueFormatter
  implements RSBFormatter
{
  public String info()
  {
    return "<rsb:info title='[rss:attr | and(value)]' desc='Returns the AND of two values.  The values provided on each side must be 1/0, yes/no or true/false.'><ns prefix=Math             name=http://www.rssbus.com/formatters/math /><input name='value' desc='The boolean value to compare by.' required='true' /><output desc='The binary AND of the two inputs.'/></rsb:info>";
  }
  
  @Override
  public String applyFormat(String value, String[] format)
    throws RSBException
  {
    // The second operand comes from format[0], so an empty parameter list is an error rather than
    // a false result.
    if (format.length < 1) {
      throw new RSBException(StringUtil.simpleClassName(this), "You must provide one parameter.");
    }
    // Any exception while parsing either side yields "false" instead of propagating to the
    // template.
    try
    {
      if (!StringUtil.parseBoolean(value, false)) {
        return "false";
      }
    }
    catch (Exception ex)
    {
      return "false";
    }
    try
    {
      if (!StringUtil.parseBoolean(format[0], false)) {
        return "false";
      }
      return "true";
    }
    catch (Exception ex) {}
    return "false";
  }
}
