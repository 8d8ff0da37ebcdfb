package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

/**
 * Formatter for base64encode(); info() describes it and applyFormat does the work.
 */
public class Base64Formatter extends ValueFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title = '[rss:attr | base64encode()]' desc='Converts the attribute value to a base 64 encoded string.'>" +
                    "<ns prefix=String         name=http://www.rssbus.com/formatters/string />" +
                    "<output desc='The result of base 64 encoding.'/>" +
                    "</rsb:info>";
  }
  
  /**
   * Applies the format to the given value. 
   * @param pValue a <code>String</code> representing the value to apply the format to.
   * @param pArgs a <code>String[]</code> of additional arguments.
   * @return a <code>String</code> representing the formatted value.
   * @throws RSBException if one occurs.
   */
  @Override
  public String applyFormat(String pValue, String[] pArgs) throws RSBException {
    // Null and empty input both return an empty string without calling the encoder.
    if(StringUtil.isNullOrEmpty(pValue))
      return "";
    
    return StringUtil.base64Encode(pValue);
  }
}
