package NorvaNo;

import java.math.BigDecimal;
import java.util.Arrays;

import rssbus.RSBException;
import rssbus.RSBFormatter;

/**
 * Formatter that returns the median of the attribute array elements.
 */
public class MedianFormatter implements RSBFormatter
{
    public String info()
    {
        return "<rsb:info title='[rss:attr | arraymedian()]' desc='Returns the median" +
        " of the attribute array elements.'>" + "<ns prefix=String        " +
        " name=http://www.rssbus.com/formatters/string /><output" +
        " desc='A double value.'/></rsb:info>";
    }

    @Override
    public String format(String[] values, String[] elementNames)
        throws RSBException
    {
        // a couple locals to hold our variables
        BigDecimal value = BigDecimal.ZERO;
        // values must be non-null, or this line throws before the loop's null check is reached.
        BigDecimal[] decvalues = new BigDecimal[values.length];

        // parse all of our values
        for (int i = 0; (values != null) && (i < values.length); i++) {
            // Values that cannot be parsed count as zero, so they take part in the median.
            decvalues[i] = DecimalUtils.parseDecimal(values[i], BigDecimal.ZERO);
        }

        // sort
        Arrays.sort(decvalues);

        // if odd
        if ((decvalues.length % 2) == 1) {
            // With five values, index 2 is taken.
            value = decvalues[(decvalues.length - 1) / 2];
        } else {
            // An empty array goes this way: mid is 0, and mid - 1 throws an index error. With four
            // values, the result is the mean of indexes 1 and 2. Dividing by 2 always ends,
            // because any decimal over 2 terminates.
            int mid = (decvalues.length / 2);
            value = decvalues[mid - 1].add(decvalues[mid]).divide(BigDecimal.valueOf(2));
        }

        // return our value
        return DecimalUtils.formatDecimal(value);
    }
}
