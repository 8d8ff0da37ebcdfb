/*
 * Formatter that reports whether the formatted value names an existing directory. It returns
 * caller-chosen strings for each outcome, defaulting to "true" and "false".
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class DirExistsFormatter extends ValueFormatter implements RSBFormatter
{
	public String info()
	{
		return "<rsb:info title='[rss:attr | direxists([ifexist][, ifnotexist])]' desc='Returns true (or ifexist) if the directory exists, false (or ifnotexist) otherwise.'>"
				+ "<ns prefix='Path'           name='http://www.rssbus.com/formatters/path' />"
				+ "<input name='ifexist' desc='The optional value returned if the directory exists.' default= 'true' />"
				+ "<input name='ifnotexist' desc='The optional value returned if the directory does not exist.' default= 'false' />"
				+ "<output desc='The string true/false or ifexist/ifnotexist as described.'/>" + "</rsb:info>";
	}

	@Override
	public String applyFormat(String dir, String[] args) throws RSBException
	{
		// get args
		String ifexist = (args != null && args.length > 0) ? args[0] : "true";
		String ifnotexist = (args != null && args.length > 1) ? args[1] : "false";
		
		// A null or empty path counts as not existing and never reaches the file-system checks.
		if (StringUtil.isNullOrEmpty(dir))
			return ifnotexist;
		else if (StringUtil.exists(dir) && StringUtil.isDirectory(dir))
			return ifexist;

		return ifnotexist;
	}
}
