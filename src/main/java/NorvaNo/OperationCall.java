package NorvaNo;

import java.util.Enumeration;
import java.util.Vector;

import rssbus.RSBException;

/**
 * The script element: the top of every script, and, with a method attribute, a branch that runs
 * only for the listed HTTP methods (<code>&lt;api:script method="GET"&gt;</code>, the method of a
 * run being its "@x-http-method" input, GET by default). It runs its child elements in order; a
 * cache element among them (rsb:cache) answers the run from its cache, or caches what it gives.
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
      // Namespace declarations, both prefixed xmlns and a bare xmlns, are skipped rather than
      // rejected as unknown.
      if (a.getPrefix().equals("xmlns") || (a.getPrefix().length() == 0 && a.getName().equals("xmlns"))) continue;
      // Only an unprefixed method attribute is read, with its name matched ignoring case.
      // Attributes with the "other" prefix are ignored, and any other attribute fails the parse.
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
      // For example, method="get, Post" gives GET and POST. split drops trailing empty parts, so
      // "GET," gives just GET.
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
      // A "*" entry makes the branch answer every method.
      if (m.equalsIgnoreCase(method) || m.equals("*")) return true;
    }
    return false;
  }

  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    // A branch for another method does nothing: no line is set, and neither enter nor the call
    // stack is touched.
    if (!answers(context.getMethod())) return;
    context.setLine(node.line);
    context.enter(this);
    context.session.callStack.push(this);
    // a run that only lists the script's info neither reads nor fills the cache
    FeedCache cache = context.isInfoRequest() ? null : cacheOf(node);
    ItemHandler pusher = context.getPusher();
    Vector tables = new Vector();
    // The collector stays in place only while the children run. The finally block restores the
    // original pusher, even on failure.
    if (cache != null) context.setPusher(collector(cache, tables, pusher));
    RSBException failure = null;
    try
    {
      runChildren(node, context);
    }
    catch (RSBException e)
    {
      failure = e;
      context.onError(this, e);
      // onError runs before the rethrow. The finally block still restores the pusher, finishes the
      // cache and pops the stack.
      throw e;
    }
    finally
    {
      if (cache != null)
      {
        context.setPusher(pusher);
        // Only a run that completed writes the cache. A failure is handed to finish without
        // anything being written.
        if (failure == null)
        {
          // the script's current item first, then the items it pushed (see CacheUtil)
          tables.add(0, AttributeMap.copyOf(context.getCurrentItem(), false));
          cache.writeCachedVector(context, tables);
        }
        cache.finish(context, failure);
      }
      // Pop and exit come last, in reverse order of enter and push.
      context.session.callStack.pop();
      context.exit(this);
    }
  }

  /** The cache element (rsb:cache) among the node's children, or null. */
  private static FeedCache cacheOf(ConditionNode node)
  {
    for (Object o : node.getChildren())
    {
      ConditionNode child = (ConditionNode) o;
      if (child.directive instanceof FeedCache) return (FeedCache) child.directive;
    }
    return null;
  }

  /**
   * Passes the pushed items on, keeping a copy of each while the cache is to be filled (a miss of
   * a cache of items).
   */
  private static ItemHandler collector(final FeedCache cache, final Vector tables, final ItemHandler next)
  {
    return new ItemHandler()
    {
      public void onItem(ContextBuilder context, AttributeMap item) throws RSBException
      {
        // Nothing is kept on a cache hit or for a cache that is not of items, but every item is
        // still passed on.
        if (!cache.isCacheHit() && cache.useVector) tables.add(AttributeMap.copyOf(item, false));
        next.onItem(context, item);
      }
    };
  }

  /**
   * Runs the directives of the node's children in order, leaving out else branches (their
   * condition runs them) and stopping when the run has ended.
   */
  static void runChildren(ConditionNode node, ContextBuilder context) throws RSBException
  {
    for (Enumeration e = node.getChildren().elements(); e.hasMoreElements(); )
    {
      // This is checked before each child, so a stop set by one child skips all the children after
      // it.
      if (context.isStopped()) return;
      ConditionNode child = (ConditionNode) e.nextElement();
      // Else branches are skipped here. Their condition runs them through runElse.
      if (child.directive instanceof ElseNode) continue;
      if (child.directive instanceof Directive) ((Directive) child.directive).execute(context);
      // a cache that answered the run (rsb:cache) stands for the rest of the script
      if (child.directive instanceof FeedCache && ((FeedCache) child.directive).isCacheHit()) return;
    }
  }

  /** Runs the else branch among the node's children, if there is one. */
  static void runElse(ConditionNode node, ContextBuilder context) throws RSBException
  {
    for (Enumeration e = node.getChildren().elements(); e.hasMoreElements(); )
    {
      ConditionNode child = (ConditionNode) e.nextElement();
      // If there are several else children, each one runs, in order.
      if (child.directive instanceof ElseNode) ((ElseNode) child.directive).execute(context);
    }
  }

  /**
   * The operation the script element belongs to: the definition of the info block among its
   * children, or, for a method branch, among the children of the elements around it; null when
   * the script has no info block.
   */
  public OperationDef getOperation()
  {
    // The walk goes up from this node and the nearest info block wins, so a method branch uses its
    // script's info unless it holds its own.
    for (ConditionNode n = node; n != null; n = n.getParent())
    {
      for (Object o : n.getChildren())
      {
        ConditionNode child = (ConditionNode) o;
        if (child.directive instanceof InfoDirective) return ((InfoDirective) child.directive).getDefinition();
      }
    }
    return null;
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
