/*
 * Parses the attributes of an if element once, in the constructor, and on each run evaluates the
 * comparison against the context to pick either the children or the else branch. The attribute
 * name may carry an item prefix before a dot; without one the current item is searched. Enter and
 * exit bracket every run, and a failure is reported to the context before it is rethrown.
 */
package NorvaNo;

import java.util.Enumeration;

import rssbus.RSBException;

/**
 * The if element: <code>&lt;api:if attr="item.attr" value="x" operator="equals"&gt;</code>. Its
 * children run when the comparison holds, else its else branch. Operators: equals (the default),
 * notequals, contains, hasvalue (set and not empty), isnull, isnotnull, greaterthan, lessthan
 * (numbers when both sides are numbers, text otherwise).
 */
public class BranchNode implements Directive
{
  static final ExistsOperators TAG_NAMES = new ExistsOperators("if", "rsb:if", "api:if", "arc:if");

  private final ConditionNode node;
  private final String tagName;
  private ConditionValue attr;
  private ConditionValue value;
  private String operator = "equals";

  public BranchNode(ConditionNode node) throws ConditionException
  {
    this.node = node;
    // The resolved tag name is the one quoted in every error message of this element.
    this.tagName = TAG_NAMES.resolveName(node);
    for (Enumeration e = node.attributes.elements(); e.hasMoreElements(); )
    {
      XmlAttribute a = (XmlAttribute) e.nextElement();
      String n = a.getName();
      if (n.equalsIgnoreCase("attr")) attr = new ConditionValue(a.getValue(), node);
      else if (n.equalsIgnoreCase("value")) value = new ConditionValue(a.getValue(), node);
      else if (n.equalsIgnoreCase("operator")) operator = a.getValue().toLowerCase();
      else throw new ConditionException(tagName, "Unknown attribute " + n + ".", node);
    }
    // Only attr is required; with no value attribute the comparison is made against the empty
    // string.
    if (attr == null) throw new ConditionException(tagName, "Attribute 'attr' must be specified for " + tagName + ".", node);
  }

  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    context.setLine(node.line);
    context.enter(this);
    try
    {
      if (holds(context)) OperationCall.runChildren(node, context);
      else OperationCall.runElse(node, context);
    }
    catch (RSBException e)
    {
      context.onError(this, e);
      throw e;
    }
    finally
    {
      // In finally, so each enter is matched by an exit even when a child or the comparison
      // throws.
      context.exit(this);
    }
  }

  private boolean holds(ContextBuilder context) throws RSBException
  {
    String name = attr.evaluate(context);
    AttributeMap map = context.getCurrentItem();
    // A dot at index 0 does not split, so ".x" is looked up whole in the current item, while
    // "order.id" reads attribute id of the item named order.
    int dot = name.indexOf('.');
    if (dot > 0)
    {
      map = context.getItem(name.substring(0, dot));
      name = name.substring(dot + 1);
    }
    // A missing item is treated like a missing attribute: v is null, so only isnull and notequals
    // can hold.
    String v = map == null ? null : map.getAttr(name);
    String expected = value == null ? "" : value.evaluate(context);
    switch (operator)
    {
      case "isnull":
        return v == null;
      case "isnotnull":
        return v != null;
      case "hasvalue":
        return v != null && v.length() > 0;
      case "notequals":
        return v == null || !v.equals(expected);
      case "contains":
        return v != null && v.contains(expected);
      case "greaterthan":
        return v != null && compare(v, expected) > 0;
      case "lessthan":
        return v != null && compare(v, expected) < 0;
      case "equals":
        return v != null && v.equals(expected);
      default:
        // The operator is only checked here, after value has been evaluated, so a bad operator
        // surfaces on the first run, not at parse time.
        throw new ConditionException(tagName, "Unknown operator " + operator + ".", node);
    }
  }

  private static int compare(String a, String b)
  {
    try
    {
      // When both sides parse as numbers, "10" is greater than "9", where text order would put
      // "10" first.
      return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
    }
    catch (NumberFormatException e)
    {
      // Falls back to case-sensitive text order as soon as either side is not a number.
      return a.compareTo(b);
    }
  }
}
