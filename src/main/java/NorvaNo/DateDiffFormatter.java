/*
 * A formatter that compares the date in an attribute value with a date given as its first
 * parameter, or with the current time when none is given, and returns the sign-flipped comparison
 * as a string. info describes the call in RSBL. applyFormat parses both dates with the optional
 * second parameter as the input format and turns any failure into an RSBException named after the
 * formatter.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class DateDiffFormatter extends ValueFormatter implements RSBFormatter{


  /**
   * Provides information in RSBL format.
   */
  public String info() {
    return new StringBuilder()
    .append("<rsb:info title='[rss:attr | ").append(StringUtil.nameOf(this))
      .append("([value][, inputformat])]")
      .append("' desc='")
      .append("Returns a signed number indicating the relative values of dates represented by the attribute value and parameter value.")
      .append("'>")
    .append("<ns prefix='Date'           name=http://www.acme.example/formatters/date />")
    .append("<input name='value' desc='The optional string representation of the date that will be compared with the attribute value. Default is now.'/>")
    .append("<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>")
    .append("<output desc='A signed number that will be less than 0 if date represented by attribute value is after the date represented by parameter value, 0 if they are they same, greater than 0 if  if date represented by attribute value is before the date represented by parameter value.'/>")
    .append("</rsb:info>")
    .toString();
  }

  /**
   * Compares the date in the attribute value with the date given as parameter (default now).
   */
  @Override
  public String applyFormat(String value, String[] parameters) throws RSBException {
    try {
      Clock parsedDate = Clock.now();
      String value2 = null;
      // parameters[1] serves as the input format for both the parameter date and the attribute
      // value.
      if (parameters != null)
      {
          if (parameters.length > 1) value2 = parameters[1];
          // An empty or missing first parameter leaves the comparison date at now.
          if (parameters.length > 0 && !StringUtil.isNullOrEmpty(parameters[0])) parsedDate = Clock.parse(parameters[0], value2);
      }
      // Negating compareTo flips the sign: an attribute date earlier than the parameter date gives
      // a positive number, a later one gives a negative number, and equal dates give 0.
      return StringUtil.valueOf(-StringUtil.parseDate(value, Clock.now(), value2).compareTo(parsedDate));
    }
    catch (Exception e) {
      throw new RSBException(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
}
