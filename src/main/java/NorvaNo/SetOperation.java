/*
 * Set directive that writes an attribute value, a namespace declaration or a copy of another item
 * into a target item. The constructors collect item, attr, value, ns and copyfrom, and init turns
 * them into expressions and rejects invalid combinations. execute wraps apply in enter, error and
 * exit calls on the context. apply picks the target item, then sets the attribute, the namespace
 * and the copied contents in that order, each only when its expression was given.
 */
package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import rssbus.RSBException;

/**
* This directive class implements the following syntax:
*    <set item="b" attr="attr" value="value" />
*   
*/

public class SetOperation implements Directive
{
	final static ExistsOperators tagNames = new ExistsOperators("set", "rsb:set", "api:set", "arc:set");
	private String tagName = null;

	private ConditionValue attrExpr;
	private ConditionValue copyFromExpr;
	private ConditionValue itemExpr;
	private ConditionValue nsExpr;
	
	/**
	 * Null when built through the tagname constructor; expressions are then created without a
	 * node, and buildValue never runs child directives.
	 */
	protected ConditionNode config;
	/**
	 * Raw value text, kept unevaluated so it is evaluated against the context each time the
	 * directive is applied.
	 */
	protected String content;
	
	/**
	* Constructor reads the attributes of the directive
	*
	*   @param cfg configuration information expressed in ConditionNode form
	*   @throws ConditionException when an error occurs in parsing configuration
	*/
	public SetOperation(ConditionNode cfg) throws  ConditionException
	{
		config = cfg;

		tagName = tagNames.resolveName(cfg);
		
		String item = null;
		String attr = null;
		String value = null;
		String ns = null;
		String copyfrom = null;
				
        XmlAttribute aAttr = null;
        String sName = null;
        String sValue = null;
        int iValue = 0;
        Enumeration eAttributes = cfg.attributes.elements();      
        while (eAttributes.hasMoreElements())
        {
            aAttr = (XmlAttribute) eAttributes.nextElement();
            sName = aAttr.getName();
            sValue = aAttr.getValue();
            // Unlike the not-equals condition, names match case-sensitively here, so Item is
            // rejected as unknown.
            if (sName.equals("item")) item = sValue;
            else if (sName.equals("attr")) attr = sValue;
            else if (sName.equals("value")) value = sValue;
            else if (sName.equals("ns")) ns = sValue;
			else if (sName.equals("copyfrom")) copyfrom = sValue;
			else throw new ConditionException(getTagName(), "Unknown attribute \"" + sName + "\".", cfg);
            iValue++;
        }
        
        init(item,attr,value,ns,copyfrom);
	}

	public SetOperation(String tagname, String item, String attr, String value, String ns, String copyfrom) throws  ConditionException
	{
		this.tagName = tagname;
		init(item,attr,value,ns,copyfrom);
	}
	

	private void init(String item, String attr, String value, String ns, String copyfrom) throws  ConditionException
	{
		if (item != null)
			itemExpr = new ConditionValue(item, config);
		if (attr != null)
			attrExpr = new ConditionValue(attr, config);
		if (value != null)
			content = value;
		if (ns != null)
			nsExpr = new ConditionValue(ns, config);
		if (copyfrom != null)
			copyFromExpr = new ConditionValue(copyfrom, config);
			
		// At least one of attr or item is required; a directive with only item can still copy an
		// item or set a namespace.
		if (attrExpr == null && itemExpr == null)
			throw new ConditionException(getTagName(), "The 'attr' or the 'item' parameter  must be specified.", config );
		// copyfrom works only at item level, so combining it with attr is rejected when the
		// directive is built.
		if (copyFromExpr != null && attrExpr != null)
			throw new ConditionException(getTagName(), "You cannot copy an item into an attribute.", config);
	}	
	
	
	@Override
	public void execute(ContextBuilder context) throws RSBException
	{
		// display source line highlight
        context.setLine(config.line);
        
        context.enter(this);
        try
        {
        	apply(this, context);
        }
        catch (RSBException e)
        {
        	// The error is reported to the context and then rethrown; finally still calls exit, so
        	// enter and exit stay paired.
        	context.onError(this, e);
        	throw e;
        }
        finally
        {
        	context.exit(this);
        }
        
	}


	/**
	* Sets the attribute, namespace or copied item described by the directive.
	*
	*   @param setOp the directive to apply
	*   @param context the context that holds the items
	*/
	public static void apply(SetOperation setOp, ContextBuilder context) throws RSBException
	{
		AttributeMap attrs = null;

		// When item is set, the target is the named output item; otherwise it is the context's
		// current item.
		if (setOp.itemExpr != null)
			attrs = context.getOutputItem(setOp.itemExpr.evaluate(context));
		else
			attrs = context.getCurrentItem();
		
		String attr = null;

		if (setOp.attrExpr != null)
			attr = setOp.attrExpr.evaluate(context);

		if (attr != null)
		{
			String sValue = setOp.buildValue(context);
			
			// A dotted attr names both the item and the attribute: for order.total the value goes
			// to attribute total of output item order. The split is at the first dot, so a.b.c
			// sets b.c on item a.
			int index = attr.indexOf('.');
			// Naming the item both through item and through a dot in attr is an error; this check
			// runs after the value has already been built.
			if (setOp.itemExpr != null && index != -1)
			{
				throw new ConditionException(setOp.getTagName(), "You can either specify an item name using the item parameter or as part of the attr not both." +
						" Item parameter specified is " + setOp.itemExpr.evaluate(context) + " and attr parameter specified is " + attr + ".", setOp.config);
			}
			if (index != -1)
			{
				context.getOutputItem(attr.substring(0, index)).setAttr(attr.substring(index + 1), sValue);
			}
			else
			{
				attrs.setAttr(attr, sValue);
			}
		}

		if (setOp.nsExpr != null)
		{
			NamespaceDeclaration ns = new NamespaceDeclaration(setOp.nsExpr.evaluate(context));
			if (ns == null)
				throw new ConditionException(setOp.getTagName(), "Invalid namespace: " + setOp.nsExpr.evaluate(context), setOp.config);
			attrs.setNamespace(ns.prefix, ns.uri);
		}

		if (setOp.copyFromExpr != null)
		{
			// The source is looked up with getItem rather than getOutputItem, and a missing source
			// item fails the directive.
			AttributeMap am = context.getItem(setOp.copyFromExpr.evaluate(context));
			if (am == null)
				throw new ConditionException(setOp.getTagName(), "The item " + setOp.copyFromExpr.evaluate(context) + " does not exist.", setOp.config);
			attrs.copyFrom(am, true);
		}

	}

	
	protected String buildValue(ContextBuilder context) throws RSBException
	{
		String sValue = "";
		// With no value attribute, the value is the text written by the child directives; output
		// is redirected into a byte buffer while they run.
		if (content == null && config != null)
        {
			OutputStream outputStream = null;
			try
			{
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				outputStream = context.getOutputStream();
				context.setOutputStream(page);
				
				Enumeration eConfigs = config.getChildren().elements();
				
				while (eConfigs.hasMoreElements())
				{
					// eConfig is the configuration information of a child node
					ConditionNode eConfig = (ConditionNode) eConfigs.nextElement();
					Directive directive = (Directive) eConfig.directive;
					if (directive != null)
						directive.execute(context);
				}
				sValue = ConsoleEncoder.toText(page.toByteArray());
			}
			finally
			{
				// The original stream is restored even when a child directive throws, so later
				// output does not go into the buffer.
				context.setOutputStream(outputStream);
			}
        }
		else if (content != null)
        {
			sValue = new ConditionValue(content, config).evaluate(context);
        }
		return sValue;
		
	}

	public String getTagName()
	{
		return tagName;
	}

}
