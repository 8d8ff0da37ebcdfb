/*
 * Formatter that converts an attribute value to uppercase, with info returning the XML markup that
 * describes its title, purpose, namespace and output.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

/**
 * Returns the string represented by the attribute value with all characters converted to
 * uppercase.
 */
public class UpperCaseFormatter extends ValueFormatter implements RSBFormatter
{
    public String info()
    {
       String str = "<rsb:info title='[rss:attr | toupper()]' ";
       str += "desc='Returns the string represented by the attribute value with all characters converted to uppercase.'>";
       str += "<ns prefix=String         name=http://www.vendor.example/formatters/string />";
       str += "<output desc='An uppercase version of the attribute value.'/>";
       str += "</rsb:info>";
       return str;
    }


 
    /**
     * Any format arguments are ignored; only the value is converted.
     */
    @Override
    public String applyFormat(String val, String formatStr [])  throws RSBException
    {
    		return StringUtil.toUpperCase(val);
    }

    
}
