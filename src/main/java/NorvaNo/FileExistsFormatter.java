/*
 * Formatter that tests whether the input path names an existing file and returns one of two
 * configurable strings.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class FileExistsFormatter
  extends ValueFormatter
  implements RSBFormatter
{
  public FileExistsFormatter() {}
  
  public String info()
  {
    return "<rsb:info title='[rss:attr | fileexists([ifexist][, ifnotexist])]' desc='Returns true (or ifexist) if the file exists, false (or ifnotexist) otherwise.'><ns prefix='Path'           name='http://www.vendor.example/formatters/path' /><input name='ifexist' desc='The optional value returned if the file exists.' default= 'true' /><input name='ifnotexist' desc='The optional value returned if the file does not exist.' default= 'false' /><output desc='The string true/false or ifexist/ifnotexist as described.'/></rsb:info>";
  }
  
  /**
   * Defaults are true and false; a first argument replaces the exists value and a second the
   * missing value, so args [yes] gives yes or false. A null or empty input returns the missing
   * value without checking the file system.
   */
  @Override
  public String applyFormat(String input, String[] args)
    throws RSBException
  {
    String ifexist = "true";
    if ((args != null) && (args.length > 0)) {
      ifexist = args[0];
    }
    String ifnotexist = "false";
    if ((args != null) && (args.length > 1)) {
      ifnotexist = args[1];
    }
    if ((!StringUtil.isNullOrEmpty(input)) && (StringUtil.fileExists(input))) {
      return ifexist;
    }
    return ifnotexist;
  }
}
