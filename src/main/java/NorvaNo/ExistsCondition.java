/*
 * Condition built from an exist-style node: its name is resolved from the node through the
 * EXISTS_ACTION aliases. Only the attributes attr, action and item are accepted, the default
 * action is notnull, and at least one of attr or item must be present.
 */
package NorvaNo;

import java.util.Enumeration;

class ExistsCondition extends BaseCondition {

	private String name = null;

	static final ExistsOperators EXISTS_ACTION = new ExistsOperators("exist", "rsb:exist",
			"api:exist", "arc:exist", "exists", "notnull");

	public ExistsCondition(ConditionNode node) throws ConditionException {
		this.node = node;
		this.name = EXISTS_ACTION.resolveName(this.node);
		this.operand = null;

		Enumeration e = this.node.attributes.elements();
		while (e.hasMoreElements()) {
			XmlAttribute attribute = (XmlAttribute) e.nextElement();
			String aName = attribute.getName();
			String aValue = attribute.getValue();

			// Attribute names are matched case-insensitively, and any other name throws a
			// ConditionException.
			if (aName.equalsIgnoreCase("attr"))
				attr = new ConditionValue(aValue, this.node);
			else if (aName.equalsIgnoreCase("action"))
				this.action = aValue;
			else if (aName.equalsIgnoreCase("item"))
				item = new ConditionValue(aValue, this.node);
			else
				throw new ConditionException(name, "Unknown attribute " + aName
						+ ".", this.node);
		}

		this.defaultAction = "notnull";
		
		// item alone satisfies this check even though the message names only attr.
		if (attr == null && item == null)
			throw new ConditionException(name, "Attribute 'attr' must be specified for " + name
					+ ".", node);
	}

	@Override
	public String getName() {
		return this.name;
	}
}
