/*
 * Formatter for GETUTCDATE(). All behaviour comes from UtcDateTimeFormatter; info only adds the
 * descriptive markup naming the function, its namespace prefix and its datetime output.
 */
package NorvaNo;

import rssbus.RSBFormatter;

public class GetUtcDateFormatter extends UtcDateTimeFormatter implements RSBFormatter {

    /* (non-Javadoc)
     * @see rssbus.RSBFormatter#info()
     */
    public String info() {
        return "<rsb:info title='GETUTCDATE()' desc='Returns the current time stamp "
                + "of the database system formatted as a UTC datetime value. This value is equal to SYSUTCDATETIME.'>"
                + "<ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The current time stamp of the database system formatted as a UTC datetime value.' xs:type='datetime'/>"
                + "</rsb:info>";
    }

}
