/*
 * SQL-style LTRIM function. format accepts exactly one argument and hands it to a shared
 * TrimLeftFormatter with no extra parameters, which does the trimming; info supplies the
 * descriptive markup.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class LTrimFormatter extends AbstractFormatter implements RSBFormatter {

    private static final TrimLeftFormatter trimmer = new TrimLeftFormatter();

    /* (non-Javadoc)
     * @see rssbus.RSBFormatter#info()
     */
    public String info() {
        return "<rsb:info title='LTRIM(character_expression)' desc='Returns the character expression with leading blanks removed.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<input name='character_expression' desc='The character expression.' req='true'/>"
                + "<output desc='The character expression with leading blanks removed.'/>"
                + "</rsb:info>";
    }

    @Override
    public String format(String[] params)
    throws RSBException {

        // Both zero and several arguments raise an exception that names this formatter.
        if (params.length != 1) {
            throw ExceptionHelper.sourceException(StringUtil.nameOf(this), "You must set one parameter.", new Object[0]);
        }
        return trimmer.applyFormat(params[0], new String[0]);
    }

}
