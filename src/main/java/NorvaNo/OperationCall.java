package NorvaNo;

import java.util.Enumeration;

import rssbus.RSBException;

/**
 * The script element: the top of every script, and, with a method attribute, a branch that runs
 * only for the listed HTTP methods (<code>&lt;api:script method="GET"&gt;</code>, the method of a
 * run being its "@x-http-method" input, GET by default). It runs its child elements in order.
 */
public class OperationCall implements Directive
{
  /** The spellings of the script element. */
  static final ExistsOperators SCRIPT_TAGS = new ExistsOperators("script", "rsb:script", "api:script", "arc:script");

  private final ConditionNode node;
  private final String tagName;
  /** The methods of a branch, upper case; null for a script that runs for every method. */
  private final String[] methods;
  private String directory;
  private String fileName;

  public OperationCall(ConditionNode node) throws ConditionException
  {
    this.node = node;
    this.tagName = SCRIPT_TAGS.resolveName(node);
    String method = null;
    for (Object o : node.attributes)
    {
      XmlAttribute a = (XmlAttribute) o;
      if (a.getPrefix().equals("xmlns") || (a.getPrefix().length() == 0 && a.getName().equals("xmlns"))) continue;
      if (a.getPrefix().length() == 0 && a.getName().equalsIgnoreCase("method")) method = a.getValue();
      else if (!a.getPrefix().equals("other"))
      {
        throw new ConditionException(tagName, "Unknown attribute " + a.getName() + ".", node);
      }
    }
    if (method == null)
    {
      methods = null;
    }
    else
    {
      String[] parts = method.split(",");
      for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim().toUpperCase();
      methods = parts;
    }
  }

  /** The methods of this branch, as written upper case; null when it is no branch. */
  public String[] getMethods()
  {
    return methods;
  }

  /** Whether this script element runs for the method. */
  public boolean answers(String method)
  {
    if (methods == null) return true;
    for (String m : methods)
    {
      if (m.equalsIgnoreCase(method) || m.equals("*")) return true;
    }
    return false;
  }

  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    if (!answers(context.getMethod())) return;
    context.setLine(node.line);
    context.enter(this);
    context.session.callStack.push(this);
    try
    {
      runChildren(node, context);
    }
    catch (RSBException e)
    {
      context.onError(this, e);
      throw e;
    }
    finally
    {
      context.session.callStack.pop();
      context.exit(this);
    }
  }

  /**
   * Runs the directives of the node's children in order, leaving out else branches (their
   * condition runs them) and stopping when the run has ended.
   */
  static void runChildren(ConditionNode node, ContextBuilder context) throws RSBException
  {
    for (Enumeration e = node.getChildren().elements(); e.hasMoreElements(); )
    {
      if (context.isStopped()) return;
      ConditionNode child = (ConditionNode) e.nextElement();
      if (child.directive instanceof ElseNode) continue;
      if (child.directive instanceof Directive) ((Directive) child.directive).execute(context);
    }
  }

  /** Runs the else branch among the node's children, if there is one. */
  static void runElse(ConditionNode node, ContextBuilder context) throws RSBException
  {
    for (Enumeration e = node.getChildren().elements(); e.hasMoreElements(); )
    {
      ConditionNode child = (ConditionNode) e.nextElement();
      if (child.directive instanceof ElseNode) ((ElseNode) child.directive).execute(context);
    }
  }

  public String getDirectory()
  {
    return directory;
  }

  public void setDirectory(String directory)
  {
    this.directory = directory;
  }

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public String getTagName()
  {
    return tagName;
  }
}
