/*
 * Parses the attribute value as a decimal, adds an optional decimal parameter to it and returns
 * the formatted sum, while info() returns an XML description of the formatter, its one input and
 * its output.
 */
package NorvaNo;

import java.math.BigDecimal;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class AddFormatter extends ValueFormatter implements RSBFormatter {
	public String info() {
		// The title is built from StringUtil.classNameOf(this), so a subclass shows its own class
		// name in the descriptor.
		return new StringBuilder()
				.append("<rsb:info title='[rss:attr | "
						+ StringUtil.classNameOf(this)+"([value])]'")
				.append(" desc='")
				.append("Returns the sum of the numeric attribute value and the value specified by the parameter.")
				.append("'>")

				.append("<ns prefix=Math")
				.append("             name=http://www.rssbus.com/formatters/math />")
				.append("<input name='value'")
				.append(" desc='")
				.append("The optional numeric value to add to the specified attribute value. Default is 1.")
				.append("' default='1'/>")

				.append("<output desc='Result of adding the specified parameter value to the attribute value.'/>")
				.append("</rsb:info>").toString();
	}

	@Override
	public String applyFormat(String attrValue, String[] params)
			throws RSBException {

		// Zero is passed as the fallback value for the attribute, and BigDecimal keeps the exact
		// decimal sum.
		BigDecimal baseValue = DecimalUtils
				.parseDecimal(attrValue, BigDecimal.ZERO);

		BigDecimal addValue = BigDecimal.ONE;
		// Only params[0] is used and any further parameters are ignored; for example, attribute
		// "2.5" with params {"3"} gives 5.5, and with no params it gives 3.5.
		if (params != null && params.length > 0) {
			addValue = DecimalUtils.parseDecimal(params[0], addValue);
		}

		return DecimalUtils.formatDecimal(baseValue.add(addValue));
	}
}
