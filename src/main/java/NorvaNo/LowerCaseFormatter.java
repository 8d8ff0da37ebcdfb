package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

/**
 * Returns the string represented by the attribute value with all characters converted to
 * lowercase. The built-in OAuth scripts use it as <code>[_input.Prompt | toLower()]</code>.
 */
public class LowerCaseFormatter extends ValueFormatter implements RSBFormatter
{
    public String info()
    {
       // Describes the formatter in rsb:info markup: its name, what it does and its output.
       String str = "<rsb:info title='[rss:attr | tolower()]' ";
       str += "desc='Returns the string represented by the attribute value with all characters converted to lowercase.'>";
       str += "<output desc='A lowercase version of the attribute value.'/>";
       str += "</rsb:info>";
       return str;
    }

    @Override
    public String applyFormat(String val, String formatStr [])  throws RSBException
    {
        // formatStr is not used; a null val throws NullPointerException, and the default locale
        // decides the mapping.
        return val.toLowerCase();
    }
}
