/*
 * Returns the smallest of the attribute array's values, compared as BigDecimal and formatted by
 * DecimalUtils.
 */
package NorvaNo;

import java.math.BigDecimal;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class ArrayMinFormatter implements RSBFormatter {
	public String info() {
		return "<rsb:info title='[rss:attr | arraymin()]' desc='Returns the minimum value of the attribute array elements.'>"
		+ "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
		+ "<output desc='A double value.'/>"
		+ "</rsb:info>";
	}

	@Override
	public String format(String[] currentValue, String[] inputValues) throws RSBException {
		BigDecimal lo = BigDecimal.ZERO;

		for (int i = 0; i < currentValue.length; ++i) {
			// Unparsable elements count as zero, so ["3", "-1", "x"] gives -1 and ["4", "x"] gives
			// 0. An empty array also gives 0.
			BigDecimal n = DecimalUtils.parseDecimal(currentValue[i], BigDecimal.ZERO);

			if (i == 0) {
				lo = n;
			} else {
				lo = lo.min(n);
			}
		}

		return DecimalUtils.formatDecimal(lo);
	}
}
