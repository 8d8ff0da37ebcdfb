/*
 * Builds a case of a select from its parsed node. Construction checks that the parent is a select
 * and that the node carries only a value attribute. matches compares the evaluated value with a
 * selected value, and execute runs the children between enter and exit on the context.
 */
package NorvaNo;

import java.util.Enumeration;

import rssbus.RSBException;

/**
 * The case element of a select: its children run when its value equals the selected value.
 */
public class CaseNode implements Directive
{
  static final ExistsOperators TAG_NAMES = new ExistsOperators("case", "rsb:case", "api:case", "arc:case");

  private final ConditionNode node;
  private final String tagName;
  private ConditionValue value;

  public CaseNode(ConditionNode node) throws ConditionException
  {
    this.node = node;
    this.tagName = TAG_NAMES.resolveName(node);
    if (node.getParent() == null || !(node.getParent().directive instanceof SelectNode))
    {
      throw new ConditionException(tagName, tagName + " can only be used in a select.", node);
    }
    for (Enumeration e = node.attributes.elements(); e.hasMoreElements(); )
    {
      XmlAttribute a = (XmlAttribute) e.nextElement();
      // Attribute names are matched ignoring case, and a repeated value attribute replaces the
      // earlier one.
      if (a.getName().equalsIgnoreCase("value")) value = new ConditionValue(a.getValue(), node);
      else throw new ConditionException(tagName, "Unknown attribute " + a.getName() + ".", node);
    }
    if (value == null) throw new ConditionException(tagName, "Attribute 'value' must be specified for " + tagName + ".", node);
  }

  /** Whether the case's value equals the selected value. */
  boolean matches(ContextBuilder context, String selected) throws RSBException
  {
    String v = value.evaluate(context);
    // The comparison is exact and case-sensitive: "A" does not match "a", and a null selected
    // value never matches.
    return v.equals(selected);
  }

  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    context.setLine(node.line);
    context.enter(this);
    try
    {
      OperationCall.runChildren(node, context);
    }
    catch (RSBException e)
    {
      context.onError(this, e);
      throw e;
    }
    finally
    {
      // This runs on success and on failure alike, so each enter is paired with an exit.
      context.exit(this);
    }
  }
}
