/*
 * Formatter that parses an attribute value as a date and returns the day of the year as a
 * formatted number; info() supplies the descriptor text and applyFormat does the work.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class DayOfYearFormatter extends ValueFormatter implements RSBFormatter
{     

    public String info()
	{
    	return "<rsb:info title='[rss:attr | "+ StringUtil.getName(this) + "([inputformat])]' desc='Returns the day of year expressed as a value between 1 and 366 for the date represented by the attribute value.'>" +  
			"<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
			"<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/><output desc='The number representation of the day of the year.' /></rsb:info>";
	}
   
  
    @Override
    public String applyFormat(String sValue, String[] aArgs) throws RSBException
	{
    	try
    	{
        	String inputFormat = null;
        	// Only the first argument is used, as the input format; with no arguments, null is
        	// passed along with the default formats list.
        	if (aArgs != null && aArgs.length > 0)
             inputFormat = aArgs[0];
        	return StringUtil.formatNumber(StringUtil.parseDate(sValue, Clock.defaultFormats(), inputFormat).getDayOfYear());
    	}
    	catch (Exception e)
        {
             // Any failure in parsing or formatting is rethrown as an RSBException tagged with
             // this formatter's name.
             throw new RSBException(StringUtil.getName(this), StringUtil.exceptionMessage(e));
        }
        
        
	}


}
