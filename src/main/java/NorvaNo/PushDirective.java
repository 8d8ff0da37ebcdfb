package NorvaNo;

import rssbus.RSBException;

/**
 * The push element: pushes an item to the caller of the script, the current item or the one
 * named by item. With op it calls that operation with the current item as input and pushes every
 * item the operation pushes. Title and desc, when given, are set on the pushed item as rss:title
 * and rss:description.
 */
public class PushDirective implements Directive
{
  static final ExistsOperators TAG_NAMES = new ExistsOperators("push", "rsb:push", "api:push", "arc:push");

  private final ConditionNode node;
  private final String tagName;
  private ConditionValue item;
  private ConditionValue op;
  private ConditionValue title;
  private ConditionValue desc;

  public PushDirective(ConditionNode node) throws ConditionException
  {
    this.node = node;
    this.tagName = TAG_NAMES.resolveName(node);
    for (Object o : node.attributes)
    {
      XmlAttribute a = (XmlAttribute) o;
      String n = a.getName().toLowerCase();
      // Attributes with the other prefix are skipped before the name check, so they never raise an
      // unknown-attribute error.
      if (a.getPrefix().equals("other")) continue;
      // Names are lowercased, so ITEM and Item also match; desc and description both set desc.
      if (n.equals("item")) item = new ConditionValue(a.getValue(), node);
      else if (n.equals("op")) op = new ConditionValue(a.getValue(), node);
      else if (n.equals("title")) title = new ConditionValue(a.getValue(), node);
      else if (n.equals("desc") || n.equals("description")) desc = new ConditionValue(a.getValue(), node);
      else throw new ConditionException(tagName, "Unknown attribute " + a.getName() + ".", node);
    }
  }

  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    context.setLine(node.line);
    context.enter(this);
    try
    {
      AttributeMap source;
      if (item != null)
      {
        String name = item.evaluate(context);
        source = context.getItem(name);
        // A named item that is missing is an error; the current item is not pushed in its place.
        if (source == null) throw new ConditionException(tagName, "The item " + name + " does not exist.", node);
      }
      else
      {
        source = context.getCurrentItem();
      }
      if (op != null)
      {
        // With op, the operation's pushes go out instead, and title and desc are not applied.
        context.call(op.evaluate(context), AttributeMap.copyOf(source, true), null, null, null);
        return;
      }
      AttributeMap pushed = AttributeMap.copyOf(source, true);
      if (title != null) pushed.setAttr("rss:title", title.evaluate(context));
      if (desc != null) pushed.setAttr("rss:description", desc.evaluate(context));
      context.writeItem(pushed);
    }
    catch (RSBException e)
    {
      // The error goes to the context and is rethrown; exit still runs in finally.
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
