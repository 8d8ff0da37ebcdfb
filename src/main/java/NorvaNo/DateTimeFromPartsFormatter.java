/*
 * Builds a date-time string from eight integer parts, as a formatter form of DATETIME2FROMPARTS.
 * The format method parses each part, builds the date-time text through Clock with the pattern
 * yyyy-MM-dd HH:mm:ss, then appends the fraction digits padded or cut to the requested precision.
 * The info method returns the markup that describes the inputs and the output.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class DateTimeFromPartsFormatter extends AbstractFormatter implements RSBFormatter {
  /**
   * The returned markup lists all eight inputs as required, in the same order that format reads
   * them from params.
   */
  public String info() {
    return "<rsb:info title='DATETIME2FROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute, "+
          "integer_seconds, integer_fractions, integer_precision)' "+
          "desc='Returns the datetime value for the specified year, month, and day.'>"+
          "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"+
          "<input name='year' desc='The integer expression specifying the year.' req=true/>"+
          "<input name='month' desc='The integer expression specifying the month.' req=true/>"+
          "<input name='day' desc='The integer expression specifying the day.' req=true/>"+
          "<input name='hour' desc='The integer expression specifying the hour.' req=true/>"+
          "<input name='minute' desc='The integer expression specifying the minute.' req=true/>"+
          "<input name='seconds' desc='The integer expression specifying the seconds.' req=true/>"+
          "<input name='fractions' desc='The integer expression specifying the fractions of the second.' req=true/>"+
          "<input name='precision' desc='The integer expression specifying the precision of the fraction.' req=true/>"+
          "<output desc='The datetime value for the specified date and time and with the specified precision.' xs:type='datetime'/>"+
          "</rsb:info>";
  }

  @Override
  public String format(String[] params)
    throws RSBException
  {
    // Any count other than eight, including zero, is rejected before any parsing.
    if (params.length != 8) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Eight parameters are required.", new Object[0]);
    }
    int year;
    // Each part is parsed on its own so the error names the part that failed; a null or
    // non-numeric entry such as "2x" throws here.
    try {
      year = Integer.parseInt(params[0]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Year is not a valid value.", new Object[0]);
    }
    int month;
    try {
      month = Integer.parseInt(params[1]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Month is not a valid value.", new Object[0]);
    }
    int day;
    try {
      day = Integer.parseInt(params[2]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Day is not a valid value.", new Object[0]);
    }
    int hour;
    try {
      hour = Integer.parseInt(params[3]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Hour is not a valid value.", new Object[0]);
    }
    int minute;
    try {
      minute = Integer.parseInt(params[4]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Minutes is not a valid value.", new Object[0]);
    }
    int seconds;
    try {
      seconds = Integer.parseInt(params[5]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Seconds is not a valid value.", new Object[0]);
    }
    int fractions;
    try {
      fractions = Integer.parseInt(params[6]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Fraction is not valid.", new Object[0]);
    }
    int precision;
    try
    {
      precision = Integer.parseInt(params[7]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Precision parameter is not valid.", new Object[0]);
    }
    // Range checks on month, day and the time fields are left to Clock; this method passes the
    // parsed values straight through.
    String s = new Clock(year, month, day, hour, minute, seconds).format("yyyy-MM-dd HH:mm:ss");
    // A negative fractions value keeps its minus sign in this text.
    String sFrac = new StringBuilder().append("").append(fractions).toString();
    // The fraction text is fitted to precision by its leading digits. Fractions 5 with precision 3
    // is padded on the right to "500". Fractions 123456 with precision 3 is cut to "123". A
    // precision of 0 or below drops the fraction.
    if (precision > sFrac.length()) {
      for (int i = precision - sFrac.length(); i > 0; i--)
        sFrac = new StringBuilder().append(sFrac).append("0").toString();
    }
    else if (precision <= 0)
      sFrac = "";
    else {
      sFrac = sFrac.substring(0, precision);
    }
    // With an empty fraction no dot is added, so precision 0 yields only the text down to whole
    // seconds.
    if (sFrac.length() > 0) s = new StringBuilder().append(s).append(".").append(sFrac).toString();

    return s;
  }
}
