/*
 * A formatter that picks its result by whether the attribute value is null, with info describing
 * the call in RSBL.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class DefaultIfNullFormatter extends FormatterBase implements RSBFormatter{

	  /**
	   * Provides information in RSBL format.
	   */
	  public String info() {
		 
	    return "<rsb:info title='[rss:attr | def([notexists][, exists])]' desc='Checks for the existence of an attribute and returns the specified parameter value if it does not.'>"
	    		    +"<ns prefix=String         name=http://www.acme.example/formatters/string />"
	    		    +"<input name='notexists'    desc='The optional value to return if the attribute value does not exist.' default=''/>"
	    		    +"<input name='exists' desc='The optional value to return if the original attribute exists. If not specified, the original value of the attribute is returned.'/>"
	    			+"<output desc='Returns the first parameter if the attribute does not exist, the second parameter if it does.'/>"
	    		    +"</rsb:info>";
	    		
	  }
	  
	  @Override
	  public String evaluate(String value, String[] parameters) throws RSBException {
			// With a null value, the first parameter is returned, or "" when no parameters are
			// passed. Otherwise the second parameter replaces the value if it is present. For
			// example, ("a", ["x", "y"]) gives "y", ("a", ["x"]) gives "a", and (null, ["x"])
			// gives "x".
			String formattedValue = parameters.length<2 ?value:parameters[1];
			return  value ==null?(parameters.length<1 ? "" : parameters[0]):formattedValue;
		}
	  
	  

}
