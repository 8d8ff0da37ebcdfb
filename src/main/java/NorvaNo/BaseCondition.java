package NorvaNo;

import rssbus.RSBException;

/**
 * A condition element (exists, notequals, check, ...): when its test holds, its child elements
 * run; otherwise its else branch runs. The test reads an attribute (attr, "item.attr" or an
 * attribute of the item named by item, else of the current item) and applies the operator:
 * notnull, isnull, check (set and not empty), equals, notequals, and the ignore-case forms of the
 * last two. Without attr, notnull and isnull test whether the item exists.
 */
public abstract class BaseCondition implements Directive
{
  protected ConditionNode node;
  /** A nested operand of the condition; none of the present conditions has one. */
  protected Object operand;
  protected ConditionValue attr;
  protected ConditionValue item;
  protected ConditionValue value;
  /** The operator given by an action attribute, if any. */
  protected String action;
  /** The operator used when neither operator nor action is set. */
  protected String defaultAction;
  /** The operator fixed by the element. */
  protected String operator;

  /** The element name as written. */
  public abstract String getName();

  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    context.setLine(node.line);
    // enter and exit always pair up, because exit is in the finally block. A failure is reported
    // to the context and then rethrown.
    context.enter(this);
    try
    {
      if (test(context)) OperationCall.runChildren(node, context);
      else OperationCall.runElse(node, context);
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

  /** Evaluates the test of the condition. */
  public boolean test(ContextBuilder context) throws RSBException
  {
    // The element's own operator wins over action, and action wins over defaultAction. Without any
    // of them the test is notnull. Operators ignore case.
    String op = operator != null ? operator : (action != null ? action : defaultAction);
    if (op == null) op = "notnull";
    op = op.toLowerCase();
    AttributeMap map = null;
    String itemName = item == null ? null : item.evaluate(context);
    // An unknown item name leaves map null, so every attribute test then sees a missing value.
    if (itemName != null) map = context.getItem(itemName);
    if (attr == null)
    {
      boolean exists = map != null;
      // Without attr only isnull inverts; every other operator tests whether the item exists.
      return op.equals("isnull") ? !exists : exists;
    }
    String name = attr.evaluate(context);
    if (itemName == null)
    {
      int dot = name.indexOf('.');
      // "item.attr" is split only when no item element is given and the dot is not first. A name
      // like ".x" is read whole from the current item.
      if (dot > 0)
      {
        map = context.getItem(name.substring(0, dot));
        name = name.substring(dot + 1);
      }
      else
      {
        map = context.getCurrentItem();
      }
    }
    String v = map == null ? null : map.getAttr(name);
    String expected = value == null ? null : value.evaluate(context);
    switch (op)
    {
      case "isnull":
        return v == null;
      case "check":
        // With a value, check means "equals"; without one, it means "set and not empty".
        if (expected != null) return v != null && v.equals(expected);
        return v != null && v.length() > 0;
      case "equals":
        return v != null && v.equals(expected);
      case "equalsignorecase":
        return v != null && v.equalsIgnoreCase(expected);
      case "notequals":
        // A missing attribute counts as not equal, whatever the expected value.
        return v == null || !v.equals(expected);
      case "notequalsignorecase":
        return v == null || !v.equalsIgnoreCase(expected);
      default:
        // Unknown operators act as notnull.
        return v != null;
    }
  }
}
