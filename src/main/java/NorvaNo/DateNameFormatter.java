/*
 * Implements a DATENAME(datepart, date) formatter. The date-part name or abbreviation is
 * lowercased and looked up in a static table that maps it to a numeric code, the date string is
 * parsed with Clock.parse, and a switch on the code returns the part as a string. Numeric parts
 * come from Clock getters, named parts from Clock.format patterns, and the week number from a
 * java.util.Calendar. Unknown parts and the unsupported TZoffset part end in exceptions.
 */
package NorvaNo;

import java.util.Calendar;
import java.util.Hashtable;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class DateNameFormatter extends AbstractFormatter implements RSBFormatter
{
  // Maps date-part names and abbreviations to the codes handled in format()
  private static Hashtable datePartCodes = new Hashtable();
  
  /**
   * Keys are lower case because format lowercases the date part before the lookup; each value
   * selects a case of the switch in format.
   */
  static
  {
    datePartCodes.put("year", 0);
    
    datePartCodes.put("yy", 0);
    datePartCodes.put("yyyy", 0);
    datePartCodes.put("quarter", 1);
    datePartCodes.put("qq", 1);
    datePartCodes.put("", 1);
    datePartCodes.put("month", 2);
    datePartCodes.put("mm", 2);
    
    datePartCodes.put("", 2);
    datePartCodes.put("dayofyear", 3);
    
    datePartCodes.put("", 3);
    datePartCodes.put("", 3);
    datePartCodes.put("day", 4);
    
    datePartCodes.put("dd", 4);
    datePartCodes.put("", 4);
    datePartCodes.put("", 5);
    datePartCodes.put("", 5);
    datePartCodes.put("ww", 5);
    
    datePartCodes.put("", 6);
    datePartCodes.put("", 6);
    
    datePartCodes.put("hour", 7);
    datePartCodes.put("hh", 7);
    
    datePartCodes.put("minute", 8);
    
    datePartCodes.put("", 8);
    datePartCodes.put("", 8);
    datePartCodes.put("second", 9);
    
    datePartCodes.put("ss", 9);
    datePartCodes.put("", 9);
    
    datePartCodes.put("millisecond", 10);
    
    datePartCodes.put("", 10);
    
    datePartCodes.put("microsecond", 11);
    
    datePartCodes.put("", 11);
    
    datePartCodes.put("nanosecond", 12);
    
    datePartCodes.put("", 12);
    
    datePartCodes.put("tzoffset", 13);
    
    datePartCodes.put("", 13);
  }
  
  public String info()
  {
    return "<rsb:info title='DATENAME(datepart , date)' desc='Returns the character string that represents the specified date part of the specified date.'><ns prefix=SqlDate         name=http://www.vendor.example/formatters/string /><input name='datepart' desc='The part of the date to return. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), millisecond (ms), microsecond (mcs), nanosecond (ns), and TZoffset (tz).' req='true'/><input name='date' desc='The datetime expression.' req='true'/><output desc='The string that represents the specified date part of the specified date.' /></rsb:info>";
  }
  
  @Override
  public String format(String[] params)
    throws RSBException
  {
    // Exactly two parameters are needed. An empty date part is rejected before the date is parsed,
    // so its error wins over a bad date.
    if (params.length != 2) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Two parameters are required.", new Object[0]);
    }
    if ((params[0] == null) || (params[0].length() <= 0)) {
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "The date part cannot be null.", new Object[0]);
    }
    String dtStr = params[1];
    Clock dt;
    try
    {
      dt = Clock.parse(dtStr);
    }
    catch (Exception ex)
    {
      // Any parse failure, whatever its cause, gives the same invalid date-time error, without the
      // original exception attached.
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "Invalid date-time string.", new Object[0]);
    }
    // q stays -1 for a name not in the table, matches no case, and falls through to the invalid
    // date-part error after the switch.
    int q = -1;
    if (datePartCodes.containsKey(params[0].toLowerCase())) {
      q = ((Integer)datePartCodes.get(params[0].toLowerCase())).intValue();
    }
    switch (q)
    {
    case 0: 
      return dt.getYear() + "";
    case 1: 
      // Quarter from the month by integer division: month 8 gives (8 - 1) / 3 + 1 = 3.
      return (dt.getMonth() - 1) / 3 + 1 + "";
    case 2: 
      return dt.format("MMMM");
    case 3: 
      return dt.getDayOfYear() + "";
    case 4: 
      return dt.getDay() + "";
    case 5: 
      // Calendar.get(3) is WEEK_OF_YEAR and 1 is Sunday, so weeks start on Sunday. The calendar
      // uses the default time zone and locale, which also decide how the first week of the year is
      // counted.
      Calendar c = Calendar.getInstance();
      c.setFirstDayOfWeek(1);
      c.setTime(dt.toDate());
      return c.get(3) + "";
    case 6: 
      return dt.format("dddd");
    case 7: 
      return dt.getHour() + "";
    case 8: 
      return dt.getMinute() + "";
    case 9: 
      return dt.getSecond() + "";
    case 10: 
      return dt.getMillisecond() + "";
    case 11: 
      return dt.format("ffffff");
    case 12: 
      return dt.format("");
    case 13: 
      // TZoffset is recognised but rejected with its own message rather than the generic
      // invalid-part error.
      throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "TZoffset is not yet supported.", new Object[0]);
    }
    throw new PostException(ExceptionHelper.format("Invalid date-part string."));
  }
}
