/*
 * Builds a not-equals condition from a tag's attributes, filling the inherited attr, value, item
 * and action fields and choosing a case-sensitive or case-insensitive operator. Construction fails
 * on any unrecognized attribute, or when attr or value is missing.
 */
package NorvaNo;

import java.util.Enumeration;

/**
* This condition class implements the following syntax:
*    <notequals attr="a" value="b"|item="b" case="ignore" />
*   
*/

class NotEqualsCondition extends BaseCondition
{
	final static ExistsOperators tagNames = new ExistsOperators("notequals", "rsb:notequals", "api:notequals", "arc:notequals", "notequal");
	private String tagName = null;

	/**
	* Constructor sets up the operator and values for condition evaluation
	*
	*   @param cfg configuration information expressed in ConditionNode form
	*   @throws ConditionException when an error occurs in parsing configuration
	*/
	public NotEqualsCondition(ConditionNode cfg) throws  ConditionException
	{
		super();
		node = cfg;

		tagName = tagNames.resolveName(node);
		
		operand = null;
        XmlAttribute aAttr = null;
        String sName = null;
        String sValue = null;
        int iValue = 0;
        Enumeration eAttributes = node.attributes.elements();   
        String ignoreCase = null;      
        while (eAttributes.hasMoreElements())
        {
            aAttr = (XmlAttribute) eAttributes.nextElement();
            sName = aAttr.getName();
            sValue = aAttr.getValue();
            // Attribute names match regardless of case; if a name repeats, the last value read
            // wins.
            if (sName.equalsIgnoreCase("attr")) attr = new ConditionValue(sValue, node);
            else if (sName.equalsIgnoreCase("value")) value = new ConditionValue(sValue, node);
            else if (sName.equalsIgnoreCase("item")) item = new ConditionValue(sValue, node);
            else if (sName.equalsIgnoreCase("action")) action = sValue;
			else if (sName.equalsIgnoreCase("case")) ignoreCase = sValue;
            else throw new ConditionException(tagName, "Unknown attribute " + sName + "." , node);
            iValue++;
        }
        
		operator = "notequals";       
        // Only a case value of ignore or insensitive, in any letter case, selects the
        // case-insensitive operator; any other value keeps notequals.
        if (ignoreCase != null && (ignoreCase.equalsIgnoreCase("ignore") || ignoreCase.equalsIgnoreCase("insensitive")))
        	operator = "notequalsignorecase";

        // item is optional, so a tag that gives item but no value still fails here.
        if (attr == null || value == null)
            throw new ConditionException(tagName, "Attribute 'attr' and 'value' must be specified for " + tagName + ".", node);
        return;
	}


	@Override
	public String getName()
	{
		return tagName;
	}

}
