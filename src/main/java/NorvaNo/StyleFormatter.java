package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

/*
** The StyleFormatter class just adds style in HTML form.
*/

public class StyleFormatter extends ValueFormatter implements RSBFormatter{
	
	public String info() {	
		StringBuilder buffer = new StringBuilder();
		buffer.append("<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "(style)]' desc='Adds style to the string represented by the attribute value.'>");
		buffer.append("<ns prefix=HTML             name=http://www.rssbus.com/formatters/html />");
		buffer.append("<input  name='style' desc='The style to apply to the string represented by the attribute value.' required='true' /><output desc='The string after the style was added.' />");
		buffer.append("</rsb:info>");
		return buffer.toString();
	}
	
	/*
	** This function returns a new String that represents the string with style.

	** An exception will be thrown when no style parameter is given.
	*/
	@Override
	public String applyFormat(String value, String[] parameters) throws RSBException{
		
		String style;
		
		// check for parameters 
		if (parameters.length < 1) {
			throw new RSBException(StringUtil.nameOf(this), "You must set one parameter.");
		}
		
		// get style
		style = parameters[0];
		
		
		/* add style */
		return "<span style=\"" + style + "\">" + value + "</span>";
		
	}
}
