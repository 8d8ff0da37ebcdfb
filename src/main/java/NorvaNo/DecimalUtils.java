/*
 * Parses decimal text into BigDecimal, trying plain BigDecimal syntax first and then the default
 * locale's number format, and returns the given default for empty input; formatting uses a
 * plain-string conversion.
 */
package NorvaNo;

import java.math.BigDecimal;
import java.text.NumberFormat;

import rssbus.RSBException;

class DecimalUtils {

  public static BigDecimal parseDecimal(String input, BigDecimal defaultValue) throws RSBException {
    BigDecimal retVal = defaultValue;

    if (StringUtil.isEmpty(input)) {
      return retVal;
    }

    try {
      retVal = new BigDecimal(input);
    }
    catch (Exception nfe1) {
      try {
        // Fallback for locale-formatted text such as grouped digits; any failure here raises the
        // parse error instead.
        Number num = NumberFormat.getInstance().parse(input);
        retVal = new BigDecimal(num.toString());
      }
      catch (Exception nfe) {
        throw new ZlibFormatException("Error parsing BigDecimal value [" + input + "].");
      }
    }

    return retVal;
  }

  public static String formatDecimal(BigDecimal input) {
    String ret = StringUtil.toPlainString(input);
    return ret;
  }
}
