package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

/**
 * This builds a datetime string from seven integer parts. It rejects a wrong argument count and
 * any part that does not parse.
 */
public class DateTimeFromPartsMillisFormatter extends AbstractFormatter implements RSBFormatter {
  /**
   * Gets the information about the formatter's functionality, parameters, and return type.
   */
  public String info() {
    // The title and the inputs list the seven parts in the order format reads them from the
    // arguments.
    return "<rsb:info title=\'DATETIMEFROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute, integer_seconds, integer_milliseconds)\' desc=\'Returns the datetime value for the specified year, month, and day.\'>" +
      "<ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string />" +
      "<input name=\'year\' desc=\'The integer expression specifying the year.\' req=true/>" +
      "<input name=\'month\' desc=\'The integer expression specifying the month.\' req=true/>" +
      "<input name=\'day\' desc=\'The integer expression specifying the day.\' req=true/>" +
      "<input name=\'hour\' desc=\'The integer expression specifying the hour.\' req=true/>" +
      "<input name=\'minute\' desc=\'The integer expression specifying the minute.\' req=true/>" +
      "<input name=\'seconds\' desc=\'The integer expression specifying the seconds.\' req=true/>" +
      "<input name=\'milliseconds\' desc=\'The integer expression specifying the milliseconds.\' req=true/>" +
      "<output desc=\'The datetime value for the specified date and time.\' xs:type=\'datetime\'/></rsb:info>";
  }

  /**
   * Executes the formatter.
   *
   * @param paramsArg the parameters to the formatter.
   * @return the formatted value.
   * @throws rssbus.RSBException if an error occurs.
   */
  @Override
  public String format(String[] paramsArg) throws RSBException {
    // The count must be exactly seven, so omitting trailing parts such as milliseconds is an error
    // rather than a default.
    if (paramsArg.length != 7) {
      // StringUtil.nameOf(this) puts the formatter's name in every error it raises.
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "You must set seven parameters.", new Object[0]);
    }

    // Parse the year, throwing an exception if it is not a valid value.
    int year;
    try {
      // parseInt accepts a leading sign and rejects decimals, blanks and values outside int range.
      // Range checks such as month 1-12 are left to Clock.
      year = Integer.parseInt(paramsArg[0]);
    } catch (Exception e) {
      // Any failure of the parse becomes this message naming the part, and the original exception
      // is not kept as the cause.
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Year is not a valid value.", new Object[0]);
    }

    // Parse the month, throwing an exception if it is not a valid value.
    int month;
    try {
      // The parts are parsed in order, and the first one that fails decides the error, so later
      // parts are not checked.
      month = Integer.parseInt(paramsArg[1]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Month is not a valid value.", new Object[0]);
    }

    // Parse the day, throwing an exception if it is not a valid value.
    int day;
    try {
      day = Integer.parseInt(paramsArg[2]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Day is not a valid value.", new Object[0]);
    }

    // Parse the hour, throwing an exception if it is not a valid value.
    int hour;
    try {
      hour = Integer.parseInt(paramsArg[3]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Hour is not a valid value.", new Object[0]);
    }

    // Parse the minute, throwing an exception if it is not a valid value.
    int minutes;
    try {
      minutes = Integer.parseInt(paramsArg[4]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Minutes is not a valid value.", new Object[0]);
    }

    // Parse the seconds, throwing an exception if it is not a valid value.
    int seconds;
    try {
      seconds = Integer.parseInt(paramsArg[5]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Seconds is not a valid value.", new Object[0]);
    }

    // Parse the milliseconds, throwing an exception if it is not a valid value.
    int milliseconds;
    try {
      milliseconds = Integer.parseInt(paramsArg[6]);
    } catch (Exception e) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Milliseconds are not a valid value.", new Object[0]);
    }

    // The output has a fixed layout, for example 2020, 3, 5, 7, 8, 9, 45 gives "2020-03-05
    // 07:08:09.045".
    return new Clock(year, month, day, hour, minutes, seconds, milliseconds)
      .format("yyyy-MM-dd HH:mm:ss.fff");
  }
}
