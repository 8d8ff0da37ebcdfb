/*
 * Substring-test formatter for RSB templates. It checks whether the attribute value contains the
 * first parameter and returns a pass or fail string; these default to true and false but can be
 * replaced by the second and third parameters.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class ContainsFormatter
  extends ValueFormatter
  implements RSBFormatter
{
  public String info()
  {
    // The title is built from the runtime class name, so a subclass shows its own name in the help
    // text.
    StringBuilder sb = new StringBuilder();
    sb.append("<rsb:info title='[rss:attr | ");
    sb.append(StringUtil.simpleClassName(this));
    sb.append("(value[, ifcontains][, ifnotcontains])]' desc='Returns true (or ifcontains) if the attribute value contains the parameter value, false (or ifnotcontains) otherwise.'>");
    sb.append("<ns prefix=String         name=http://www.rssbus.com/formatters/string />");
    sb.append("<input name='value' desc='The string to find from the attribute value.' required='true' /><input name='ifcontains'    desc='The optional value returned if the attribute value contains the parameter value.' default='true'  /><input name='ifnotcontains' desc='The optional value returned if the attribute value does not contain the parameter value.' default='false' /><output desc='The string true/false or ifcontains/ifnotcontains as described.'/></rsb:info>");
    return sb.toString();
  }
  
  @Override
  public String applyFormat(String value, String[] format)
    throws RSBException
  {
    String pass = "true";
    String fail = "false";
    if (format.length < 1) {
      throw new RSBException(StringUtil.simpleClassName(this), "You must set at least one parameter.");
    }
    if (format.length > 1) {
      pass = format[1];
    }
    if (format.length > 2) {
      fail = format[2];
    }
    // Case-sensitive plain substring test. For example, value "abcde" with parameters ("cd",
    // "yes") gives "yes", and an empty first parameter always matches because indexOf("") is 0.
    return value.indexOf(format[0]) >= 0 ? pass : fail;
  }
}
