/*
 * Two-argument CONTAINS formatter that returns "1" when the first string holds the second and "0"
 * otherwise. It checks only the argument count and hands the search to a shared ContainsFormatter,
 * asking it for "1" or "0" as the two outcomes; info() returns the markup that describes its
 * inputs and output.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class ContainsFormatter2 extends AbstractFormatter implements RSBFormatter
{
	/**
	 * Static, so one ContainsFormatter serves every instance and call.
	 */
	private static final ContainsFormatter impl = new ContainsFormatter();
	
	public String info()
	{
		return "<rsb:info title='CONTAINS(expressionToSearch, expressionToFind)' desc='Returns 1 if expressionToFind is found within expressionToSearch; otherwise, 0.'>" +
		"<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string />" +
		"<input name='expressionToSearch' desc='The character expression, typically a column, to search.' req='true'/>" +
		"<input name='expressionToFind' desc='The character expression to find.' req='true'/>" +
		"<output desc='Returns 1 if expressionToFind is found within expressionToSearch; otherwise, 0.' xs:type='int'/>" +
		"</rsb:info>";
	}

	@Override
	public String format(String[] input) throws RSBException
	{
		// validate arguments
		if (input.length != 2)
		{
			throw ExceptionHelper.sourceException(StringUtil.getFormatterName(this),
					"Two parameters are required.", new Object[0]);
		}

		// delegate processing to the contains formatter
		return impl.applyFormat(input[0], new String[] { input[1], "1", "0" });
	}
}
