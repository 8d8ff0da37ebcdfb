/*
 * Checks the select element's attributes once, when it is built, and stores the one allowed
 * attribute, "value", as an expression. At run time it evaluates that expression and runs the
 * first case child that matches. If no case matches, it runs every child directive that is not a
 * case, in order. The context brackets the run with enter and exit. An error is reported to the
 * context and then rethrown.
 */
package NorvaNo;

import java.util.Enumeration;

import rssbus.RSBException;

/**
 * The select element: <code>&lt;api:select value="[x]"&gt;&lt;api:case value="a"&gt;...&lt;/api:case&gt;
 * &lt;api:default&gt;...&lt;/api:default&gt;&lt;/api:select&gt;</code>. The first case whose value
 * equals the selected value runs; when none does, the default (or else) branch runs.
 */
public class SelectNode implements Directive
{
  static final ExistsOperators TAG_NAMES = new ExistsOperators("select", "rsb:select", "api:select", "arc:select");

  private final ConditionNode node;
  private final String tagName;
  private ConditionValue value;

  public SelectNode(ConditionNode node) throws ConditionException
  {
    this.node = node;
    this.tagName = TAG_NAMES.resolveName(node);
    for (Enumeration e = node.attributes.elements(); e.hasMoreElements(); )
    {
      XmlAttribute a = (XmlAttribute) e.nextElement();
      // Any attribute other than "value" (matched ignoring case) throws. If "value" appears twice,
      // the later one replaces the earlier.
      if (a.getName().equalsIgnoreCase("value")) value = new ConditionValue(a.getValue(), node);
      else throw new ConditionException(tagName, "Unknown attribute " + a.getName() + ".", node);
    }
    if (value == null) throw new ConditionException(tagName, "Attribute 'value' must be specified for " + tagName + ".", node);
  }

  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    context.setLine(node.line);
    context.enter(this);
    try
    {
      String selected = value.evaluate(context);
      for (Enumeration e = node.getChildren().elements(); e.hasMoreElements(); )
      {
        ConditionNode child = (ConditionNode) e.nextElement();
        if (child.directive instanceof CaseNode && ((CaseNode) child.directive).matches(context, selected))
        {
          ((CaseNode) child.directive).execute(context);
          // The return skips the fallback loop, and the finally block still calls exit.
          return;
        }
      }
      // Fallback when no case matched: runs every directive child that is not a case, not only a
      // default. For example, with children case "a", case "b" and a default, a selected "c" runs
      // just the default.
      for (Enumeration e = node.getChildren().elements(); e.hasMoreElements(); )
      {
        ConditionNode child = (ConditionNode) e.nextElement();
        if (child.directive instanceof Directive && !(child.directive instanceof CaseNode)) ((Directive) child.directive).execute(context);
      }
    }
    catch (RSBException e)
    {
      context.onError(this, e);
      throw e;
    }
    finally
    {
      context.exit(this);
    }
  }
}
