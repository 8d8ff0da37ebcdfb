/*
 * Builds a check condition from a parsed node. It reads the attributes attr, item, value and
 * action, and it rejects any other attribute name. Attributes with the prefix "other" are passed
 * over. The element must carry attr, or construction fails.
 */
package NorvaNo;

import java.util.Enumeration;

/**
 * The check element: its children run when the attribute is set and not empty, or, with value,
 * when it has that value. <code>&lt;api:check attr="_input.Scope"&gt;...&lt;/api:check&gt;</code>
 */
class CheckCondition extends BaseCondition
{
  /**
   * The element names accepted for this condition; resolveName picks the one the node uses.
   */
  static final ExistsOperators TAG_NAMES = new ExistsOperators("check", "rsb:check", "api:check", "arc:check");

  private final String name;

  public CheckCondition(ConditionNode node) throws ConditionException
  {
    this.node = node;
    this.name = TAG_NAMES.resolveName(node);
    for (Enumeration e = node.attributes.elements(); e.hasMoreElements(); )
    {
      XmlAttribute a = (XmlAttribute) e.nextElement();
      String n = a.getName();
      // Attributes in the "other" prefix are passed over before any name checks, so they never
      // cause the unknown-attribute error.
      if (a.getPrefix().equals("other")) continue;
      if (n.equalsIgnoreCase("attr")) attr = new ConditionValue(a.getValue(), node);
      else if (n.equalsIgnoreCase("item")) item = new ConditionValue(a.getValue(), node);
      else if (n.equalsIgnoreCase("value")) value = new ConditionValue(a.getValue(), node);
      else if (n.equalsIgnoreCase("action")) action = a.getValue();
      else throw new ConditionException(name, "Unknown attribute " + n + ".", node);
    }
    // The operator is set before the attr check, so it is already set when the error below is
    // thrown.
    operator = "check";
    if (attr == null) throw new ConditionException(name, "Attribute 'attr' must be specified for " + name + ".", node);
  }

  @Override
  public String getName()
  {
    return name;
  }
}
