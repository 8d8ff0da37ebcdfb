/*
 * Passes the attribute value through unchanged: a missing attribute gives null and a present one
 * gives its value. The argument array is ignored, and info returns the descriptor markup for the
 * formatter.
 */
package NorvaNo;

public class AllowNullFormatter extends AttributeFormatter implements rssbus.RSBFormatter
{
    public String info() 
    { 
        return "<rsb:info title='[rss:attr | allownull()]' desc='Returns NULL if the attribute does not exist or the value if it does.'>" + 
          "<ns prefix=String         name=http://www.rssbus.com/formatters/string />" +
          "<output desc='Returns NULL if the attribute does not exist or the value if it does.'/>" + 
        "</rsb:info>"; 
    }

    @Override
    public String evaluate(String a, String[] b) throws rssbus.RSBException
    {
        if (a == null)
        {
            return null;
        }
        else
        {
            return a;
        } 
    } 
}
