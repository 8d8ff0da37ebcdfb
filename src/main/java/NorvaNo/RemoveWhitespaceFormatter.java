/*
 * Formats a string by deleting every whitespace character; info() registers it as the nowhitespace
 * formatter.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

/* 
 * Remove the white space of the string
 */
public class RemoveWhitespaceFormatter extends ValueFormatter implements RSBFormatter{
  public String info()
  {
    return "<rsb:info title='[rss:attr | nowhitespace() ]' desc='Removes the white space from the string represented by the atttribute value.'>"+
           "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"+
           "<output desc='The string without the space.'/>"+
           "</rsb:info>";
  }

  @Override
  public String applyFormat(String str, String[] paramStrings)
    throws RSBException
  {
    // Each whitespace run becomes nothing, so "a b\tc" gives "abc"; the parameters are ignored and
    // a null str throws.
    return str.replaceAll("\\s+", "");
  }
}
