/*
 * Checks that an attribute has exactly one value, then passes that value and the parameters to the
 * subclass's evaluate.
 */
package NorvaNo;

import rssbus.RSBException;

public abstract class AttributeFormatter {

	/**
	 * TO BE OVERRIDEN by extending formatters
	 */
	public abstract String evaluate(String input, String[] params)
			throws RSBException;

	public String format(String[] input, String[] params)
	throws RSBException {
		try{
			if (input.length>1) {
				throw new RSBException(StringUtil.getClassName(this), "This formatter accepts only single valued attributes.");
			}	
			if (input.length<1) {
				throw new RSBException(StringUtil.getClassName(this), "Attribute value is required.");
			}						
			return evaluate(input[0],params);
		}
		catch (Exception e) {
			throw new RSBException(StringUtil.getClassName(this),StringUtil.getErrorMessage(e));
		}
	}
}
