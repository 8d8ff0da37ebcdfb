/*
 * Formatter that returns its input TSV-escaped as a single line, and whose info method supplies
 * its descriptor markup.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class TsvEscapeFormatter extends ValueFormatter implements RSBFormatter {

  public TsvEscapeFormatter() {
  }

  public String info() {
    return "<rsb:info title='[rss:attr | tsvescape()]' desc='Converts the attribute value to a TSV-escaped, single-line string.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='A TSV-escaped version of the attribute value.'/></rsb:info>";
  }

  @Override
  public String applyFormat(String xpath, String[] args) throws RSBException {
    // The string passed as xpath is what gets escaped; args are not used.
    return StringUtil.tsvEscape(xpath);
  }
}
