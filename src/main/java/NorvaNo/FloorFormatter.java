/*
 * Rounds a numeric string down to a whole number and returns it as a string; info builds its usage
 * text from the class's simple name.
 */
package NorvaNo;

import java.math.BigDecimal;
import java.math.RoundingMode;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class FloorFormatter extends ValueFormatter implements RSBFormatter {
  
  public String info() {
    String prefixes = 
       "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />";
    return String.format("<rsb:info title='[rss:attr | %s()]' " +
      "desc='Returns the largest integer less than or equal to the numeric attribute value.'>" +
      prefixes + 
      "<output desc='The largest integer greater than or equal to the specified attribute value.'/>" +
      "</rsb:info>", StringUtil.simpleClassName(this));
  }

  // formats a value by parsing it from a string and formatting it into a string
  @Override
  public String applyFormat(String value, String[] args) 
	  throws RSBException {      
    BigDecimal decimal = DecimalUtils.parseDecimal(value, BigDecimal.ZERO);
    // FLOOR rounds toward negative infinity and scale 0 drops every fraction digit, so 2.7 becomes
    // 2 and -2.3 becomes -3.
    decimal = decimal.setScale(0, RoundingMode.FLOOR);
    return DecimalUtils.formatDecimal(decimal);
  }
}
