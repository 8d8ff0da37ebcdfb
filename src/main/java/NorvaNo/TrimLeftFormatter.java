package NorvaNo;

import rssbus.RSBException;

/**
 * Removes the leading blanks (white space) of a value.
 */
class TrimLeftFormatter extends ValueFormatter
{
  @Override
  public String applyFormat(String value, String[] options) throws RSBException
  {
    // Options are ignored; a value of blanks only becomes empty.
    int i = 0;
    while (i < value.length() && Character.isWhitespace(value.charAt(i))) i++;
    return value.substring(i);
  }
}
