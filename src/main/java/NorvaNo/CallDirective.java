package NorvaNo;

import rssbus.RSBException;

/**
 * The call element: <code>&lt;api:call op="name" input="item" out="item"&gt;...&lt;/api:call&gt;</code>.
 * It calls the operation with a copy of the input item (the current item when none is named).
 * For each item the operation pushes, the out item (a fresh item when none is named) takes its
 * values and the child elements run with it as the current item. Attributes with the prefix named
 * by ignoreprefix are left out of the input.
 */
public class CallDirective implements Directive
{
  static final ExistsOperators TAG_NAMES = new ExistsOperators("call", "rsb:call", "api:call", "arc:call");

  private final ConditionNode node;
  private final String tagName;
  private ConditionValue op;
  private ConditionValue input;
  private ConditionValue output;
  private String ignorePrefix;

  public CallDirective(ConditionNode node) throws ConditionException
  {
    this.node = node;
    this.tagName = TAG_NAMES.resolveName(node);
    for (Object o : node.attributes)
    {
      XmlAttribute a = (XmlAttribute) o;
      // Names are matched without case. A repeated attribute replaces the earlier one.
      String n = a.getName().toLowerCase();
      // Attributes with the prefix "other" are passed over, never rejected.
      if (a.getPrefix().equals("other")) continue;
      if (n.equals("op")) op = new ConditionValue(a.getValue(), node);
      else if (n.equals("input") || n.equals("in")) input = new ConditionValue(a.getValue(), node);
      else if (n.equals("out") || n.equals("output") || n.equals("item")) output = new ConditionValue(a.getValue(), node);
      else if (n.equals("ignoreprefix")) ignorePrefix = a.getValue();
      else throw new ConditionException(tagName, "Unknown attribute " + a.getName() + ".", node);
    }
    // Only op is required; input and out are optional.
    if (op == null) throw new ConditionException(tagName, "The attribute 'op' must be specified for " + tagName + ".", node);
  }

  @Override
  public void execute(final ContextBuilder context) throws RSBException
  {
    context.setLine(node.line);
    context.enter(this);
    try
    {
      String opName = op.evaluate(context);
      AttributeMap in;
      if (input != null)
      {
        String inName = input.evaluate(context);
        in = context.getItem(inName);
        if (in == null) throw new ConditionException(tagName, "The input item " + inName + " does not exist.", node);
      }
      else
      {
        in = context.getCurrentItem();
      }
      AttributeMap opInput = AttributeMap.copyOf(in, true);
      // Prefixed attributes are cleared from opInput only; the input item keeps them.
      if (ignorePrefix != null && ignorePrefix.length() > 0) opInput.clearAttrs(ignorePrefix + ":*");

      final AttributeMap out = output == null ? new AttributeMap() : context.getOutputItem(output.evaluate(context));
      // Cleared before the call, so when the operation pushes no items the out item ends up empty
      // rather than holding earlier values.
      out.clearAttrs("*");
      ItemHandler each = new ItemHandler()
      {
        public void onItem(ContextBuilder ctx, AttributeMap item) throws RSBException
        {
          // Cleared again for each item, so attributes of the previous item do not carry over to
          // the next.
          out.clearAttrs("*");
          out.copyFrom(item, true);
          // The out item is pushed on the outer context, not on ctx. The pop in finally keeps the
          // item stack balanced when a child fails.
          context.pushCurrentItem(out);
          try
          {
            OperationCall.runChildren(node, context);
          }
          finally
          {
            context.popCurrentItem();
          }
        }
      };
      context.call(opName, opInput, each, null, null);
    }
    catch (RSBException e)
    {
      // The error is reported here and still rethrown. exit runs on every path, error or not.
      context.onError(this, e);
      throw e;
    }
    finally
    {
      context.exit(this);
    }
  }

  public String getTagName()
  {
    return tagName;
  }
}
