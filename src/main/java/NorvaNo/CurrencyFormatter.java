package NorvaNo;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import rssbus.RSBException;
import rssbus.RSBFormatter;

/**
 * Returns the numeric value as a currency.
 */
public class CurrencyFormatter extends ValueFormatter implements RSBFormatter {

    /**
     * Returns the formatter description.
     * 
     * @return String.
     */
    @Override
    public String info() {
        return "<rsb:info title='[rss:attr | currency([integer_count])]' desc='Returns the numeric value formatted as currency.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='count' desc='The optional number specifying how many places to the right of the decimal are displayed. The default is 2.' default='2'/><output desc='The original value, formatted as currency.'/></rsb:info>";
    }

    /**
     * Displays the numeric value in a US currency format.
     *
     * @param value a {@link java.lang.String} object.
     * @param args an array of {@link java.lang.String} objects; the first one is
     *            the number of decimal places to show.
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String applyFormat(String value, String[] args) throws RSBException {
        // First, see if we have an integer specifying the number of digits
        int digits = 2;
        // A missing or unparsable first argument falls back to 2 digits.
        if ((args != null) && (args.length > 0)) {
            digits = StringUtil.parseInt(args[0], 2);
        }

        // A value that cannot be parsed formats as zero, e.g. "$0.00" with the default digits.
        BigDecimal dec = DecimalUtils.parseDecimal(value, BigDecimal.ZERO);

        // Get the currency format
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        // A negative digit count keeps the precision of the currency format.
        if (digits >= 0) {
            // Setting both minimum and maximum fixes the digit count. With 3 digits, 1.5 gives
            // "$1.500".
            format.setMaximumFractionDigits(digits);
            format.setMinimumFractionDigits(digits);
        }

        // Format the decimal and return that value
        return format.format(dec);
    }
}
