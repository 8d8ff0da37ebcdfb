/*
 * Computes the cotangent of one numeric argument as cosine divided by sine and returns it as text;
 * info() describes the single required input and the double output.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class CotFormatter extends AbstractFormatter implements RSBFormatter {

	public String info() {
		return "<rsb:info title='COT ( float_expression )' desc='Returns the trigonometric cotangent of the angle in radians specified by float_expression.'>" +
		"<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" + 
		"<input name='float_expression' desc='The float expression of the angle in radians.' required='true' />" +
		"<output desc='Returns the trigonometric cotangent of the angle in radians.' xs:type='double'/>" +
		"</rsb:info>";
	}

	@Override
	public String format(String[] args) throws RSBException {
		// Fewer than one argument is an error, and any arguments after the first are ignored.
		if (args.length < 1)
			throw ExceptionHelper.sourceException("COT", "You must set one parameter.", new Object[0]);

		// The one-element array receives the parsed number from parseDouble.
		double[] value= new double[1];
		if(!ValueParser.parseDouble(args[0], value))
			ValueParser.reportInvalidNumber("COT", args[0]);
		
		// At an angle of 0, cos gives 1 and sin gives 0.0, so the result is the text "Infinity".
		return "" + (Math.cos(value[0]) / Math.sin(value[0]));
	}
}
