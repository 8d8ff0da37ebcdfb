/*
 * Parses a throw element's attributes into expressions once, then each execute evaluates them and
 * raises an RSBException with the code, the description and, when given, the details.
 */
package NorvaNo;

import rssbus.RSBException;

/**
 * The throw element: ends the run with an error of the given code and description, for example
 * <code>&lt;api:throw code="500" desc="Inserts are not supported."/&gt;</code>.
 */
public class ThrowDirective implements Directive
{
  /**
   * The four element names this directive answers to.
   */
  static final ExistsOperators TAG_NAMES = new ExistsOperators("throw", "rsb:throw", "api:throw", "arc:throw");

  private final ConditionNode node;
  private final String tagName;
  private ConditionValue code;
  private ConditionValue desc;
  private ConditionValue details;

  public ThrowDirective(ConditionNode node) throws ConditionException
  {
    this.node = node;
    this.tagName = TAG_NAMES.resolveName(node);
    for (Object o : node.attributes)
    {
      XmlAttribute a = (XmlAttribute) o;
      String n = a.getName().toLowerCase();
      // Attributes with the "other" prefix are passed over, so they neither set a value nor count
      // as unknown.
      if (a.getPrefix().equals("other")) continue;
      if (n.equals("code")) code = new ConditionValue(a.getValue(), node);
      else if (n.equals("desc") || n.equals("description") || n.equals("message")) desc = new ConditionValue(a.getValue(), node);
      else if (n.equals("details") || n.equals("detail")) details = new ConditionValue(a.getValue(), node);
      else throw new ConditionException(tagName, "Unknown attribute " + a.getName() + ".", node);
    }
    // A throw with only details is rejected: code or desc must be present.
    if (code == null && desc == null)
    {
      throw new ConditionException(tagName, "The attribute 'code' or 'desc' must be specified for " + tagName + ".", node);
    }
  }

  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    context.setLine(node.line);
    // Without a code, the tag name from resolveName becomes the code; without desc the description
    // is empty.
    String c = code == null ? tagName : code.evaluate(context);
    String d = desc == null ? "" : desc.evaluate(context);
    if (details != null) throw new RSBException(c, d, details.evaluate(context));
    throw new RSBException(c, d);
  }

  public String getTagName()
  {
    return tagName;
  }
}
