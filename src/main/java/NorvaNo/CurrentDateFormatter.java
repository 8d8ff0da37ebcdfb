/*
 * Formatter that returns the current clock time formatted with at most one format specifier, using
 * "G" when none is given.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class CurrentDateFormatter extends AbstractFormatter implements RSBFormatter {

	public String info() {
		return "<rsb:info title='CURRENT_DATE()' desc='Returns the current datetime value.'>" +
				"<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
				"<input name='outputformat' desc='The format specifier. Valid specifiers: d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.' />" +
				"<output desc='Returns the current system time stamp.' xs:type='datetime'/>" +
				"</rsb:info>";
	}

	@Override
	public String format(String[] values) throws RSBException {
		// More than one value is rejected before any formatting happens.
		if (values.length > 1) {
			throw ExceptionHelper.sourceException("current_date", "You must set one parameter.");
		}

		// An empty array falls back to the general short date/long time specifier "G".
		String formatSql = values == null || values.length <=0 ? "G" : values[0];
		return Clock.now().format(formatSql);
	}
}
