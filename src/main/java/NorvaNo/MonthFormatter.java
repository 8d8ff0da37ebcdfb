/*
 * Formats a one-argument call as the month of a datetime string, passing the parsing to a shared
 * date helper; info() describes that signature.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class MonthFormatter
  extends AbstractFormatter
  implements RSBFormatter
{
  private static final DateFunctions dateHelper = new DateFunctions();
  
  public String info()
  {
    return "<rsb:info title='MONTH(date)' desc='Returns the integer that represents the month of the specified date.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='date' desc='The datetime string.' req=true/><output desc='The integer that represents the month of the specified date.' xs:type='int'/></rsb:info>";
  }
  
  @Override
  public String format(String[] args)
    throws RSBException
  {
    // Any other argument count, including none, is rejected before the helper runs.
    if (args.length != 1) {
      throw ExceptionHelper.sourceException("MONTH", "You must set one parameter.", new Object[0]);
    }
    return dateHelper.getMonth(args[0], new String[0]);
  }
}
