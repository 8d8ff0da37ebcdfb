/*
 * Formats a value by XML-decoding it; info() returns the formatter's descriptive markup.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class XmlDecodeFormatter extends ValueFormatter implements RSBFormatter {
	
	public String info() {
		return "<rsb:info title = '[rss:attr | xmldecode()]' desc='Converts the attribute value to a XML decoded string.'>" +

        "<ns prefix=String         name=http://www.rssbus.com/formatters/string /><output desc='The result of XML decoding.'/>" +

        "</rsb:info>";
	}

	@Override
	public String applyFormat(String value, String[] params) throws RSBException {
		// Null and empty input both give an empty string rather than null.
		if (StringUtil.isNullOrEmpty(value)) return "";
		
		return StringUtil.xmlDecode(value);
	}
}
