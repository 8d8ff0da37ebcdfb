/*
 * Formats a numeric string as a US-locale decimal with a fixed count of fraction digits, taken
 * from the first argument or defaulting to two.
 */
package NorvaNo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class DecimalFormatter extends ValueFormatter implements RSBFormatter {

  public String info() {
    String prefix = "<ns prefix=String         name=http://www.rssbus.com/formatters/string />";
    return "<rsb:info title='[rss:attr | decimal([integer_count])]' " +
      "desc='Returns the numeric value formatted as a decimal number.'>" +
        prefix +
      "<input name='count' desc='The optional number that indicates how many " +
      "places to the right of the decimal are displayed. Default is 2.' " +
      "default='2'/>" + 
      "<output desc='The original value formated as decimal.'/>" +
      "</rsb:info>";
  }

  @Override
  public String applyFormat(String value, String[] args) 
    throws RSBException {
    int count = 2;
    if(args != null && args.length > 0) {
      count = StringUtil.toInt(args[0], count);
    }
    BigDecimal decimal = DecimalUtils.parseDecimal(value, BigDecimal.ZERO);
    // The US locale gives a period decimal point and comma grouping, e.g. 1234.5 with count 2
    // becomes 1,234.50.
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    if(count >= 0) {
      nf.setMaximumFractionDigits(count);
      nf.setMinimumFractionDigits(count);
      // NumberFormat rounds HALF_EVEN by default, so scaling HALF_UP first decides the result:
      // with count 2, 2.345 gives 2.35, not 2.34.
      decimal = decimal.setScale(count, RoundingMode.HALF_UP);
    }
    return nf.format(decimal);
  }
}
