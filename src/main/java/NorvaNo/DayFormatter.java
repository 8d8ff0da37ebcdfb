/*
 * Implements the DAY(date) formatter. info returns the rsb:info descriptor of its one input and
 * integer output, and format checks the arguments, then hands the date string to a shared
 * DateFunctions instance.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class DayFormatter extends AbstractFormatter implements RSBFormatter {
  private static final DateFunctions dateFunctions = new DateFunctions();
  public String info() {
    return "<rsb:info title='DAY(date)' desc='Returns the integer " +
                          "that specifies the day component of the specified date.'>" +
                          "<ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string />" +
                          "<input name='date' desc='The datetime string that specifies the date.' req=true/>" +
                          "<output desc='The integer that specifies the day of the specified date.' xs:type='int'/>" +
                          "</rsb:info>";
  }

  @Override
  public String format(String[] input) throws RSBException{
    // Zero arguments or more than one fail here, before the shared DateFunctions is reached;
    // format passes it no extra options.
    if(input.length != 1) throw ExceptionHelper.sourceException("DAY", "You must set one parameter.", new Object[0]);

    return dateFunctions.format(input[0], new String[0]);
  }

}
