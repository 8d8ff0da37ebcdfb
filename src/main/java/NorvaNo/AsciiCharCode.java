/*
 * Returns the code of the first character of its argument as an int: null for a null argument, 0
 * for empty text.
 */
package NorvaNo;

public class AsciiCharCode extends SqlFunction {
	public AsciiCharCode() {
		super("ASCII", 4, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext lineProcessor, Object[] args) throws Exception {
		checkArguments(args);
		if(isNull(args[0])) return null;
		String str = converter.asString(args[0], "\0");
		return str.length() > 0 ? (int)str.charAt(0) : 0;
	}

}
