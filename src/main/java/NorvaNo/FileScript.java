package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rssbus.RSBException;

/**
 * A script read from a file (.rsd for a table, .rsb for a procedure) or from text: its tree of
 * elements, each with the directive that runs it, and its info block. A script read from a file
 * is read again when the file changes, unless it is marked not reloadable.
 */
public class FileScript implements CompiledScript
{
  /** The path of the script: the file, or the folder and name it was given with its text. */
  public String path;
  /** Whether the script may be kept and run again. */
  public boolean cacheable = true;
  /** Whether a script read from a file is read again when the file changes. */
  public boolean reloadable = true;
  /** The elements of the script under a document node. */
  public ConditionNode tree;
  /** The info block of the script, or null when it has none. */
  public InfoDirective body;

  /** The folder that relative paths in the script resolve against. */
  private String context;
  /**
   * -1 until a file has been read; a script loaded from text keeps -1.
   */
  private long lastModified = -1;
  /** Whether the script came from text, so that its path is no file to read. */
  private boolean pathIsText = false;

  /** Makes a directive for an element. */
  private interface Factory
  {
    Directive make(ConditionNode node) throws ConditionException;
  }

  /**
   * Keys are element names without their prefix; several spellings share a factory (exist, exists,
   * notnull). Filled once in the static block and only read afterwards.
   */
  private static final Map<String, Factory> KEYWORDS = new HashMap<String, Factory>();

  static
  {
    KEYWORDS.put("script", OperationCall::new);
    KEYWORDS.put("info", InfoDirective::new);
    KEYWORDS.put("set", SetOperation::new);
    KEYWORDS.put("setc", SetCommand::new);
    KEYWORDS.put("call", CallDirective::new);
    KEYWORDS.put("push", PushDirective::new);
    KEYWORDS.put("check", CheckCondition::new);
    KEYWORDS.put("throw", ThrowDirective::new);
    KEYWORDS.put("exist", ExistsCondition::new);
    KEYWORDS.put("exists", ExistsCondition::new);
    KEYWORDS.put("notnull", ExistsCondition::new);
    KEYWORDS.put("notequals", NotEqualsCondition::new);
    KEYWORDS.put("notequal", NotEqualsCondition::new);
    KEYWORDS.put("else", ElseNode::new);
    KEYWORDS.put("include", IncludeDirective::new);
    KEYWORDS.put("map", ItemMapping::new);
    KEYWORDS.put("if", BranchNode::new);
    KEYWORDS.put("select", SelectNode::new);
    KEYWORDS.put("default", NamedComponent::new);
    KEYWORDS.put("case", CaseNode::new);
    KEYWORDS.put("restrict", AccessRestriction::new);
    KEYWORDS.put("cache", FeedCache::new);
  }

  /** A script to be read from the file at path. */
  public FileScript(String path)
  {
    this(path, null);
  }

  /** A script to be read from the file at path; relative paths in it resolve against context. */
  public FileScript(String path, String context)
  {
    this.path = path;
    // Without a context, relative paths resolve against the folder holding the script file; a path
    // with no folder part gives null.
    this.context = context != null ? context : (path == null ? null : new File(path).getParent());
  }

  /**
   * Reads the script from its file, unless it is read already and the file has not changed since
   * (or the script is not reloadable).
   */
  public void prepare() throws RSBException
  {
    if (path == null)
    {
      if (tree == null) throw new RSBException("rsb:script", "The script has neither a file nor a text.");
      return;
    }
    File f = new File(path);
    long modified = f.lastModified();
    // A script that is not reloadable is read once and kept even when its file changes.
    if (tree != null && (!reloadable || modified == lastModified)) return;
    String text;
    try
    {
      text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new RSBException("rsb:script", "The script " + path + " could not be read: " + e.getMessage(), e);
    }
    parse(text);
    // The time is stored only after parse succeeded, so a file that failed to parse is read again
    // on the next call.
    lastModified = modified;
  }

  /**
   * Reads the script from its text. The folder and name make up its path; includedBy, when given,
   * is the element of the script that includes this one; context, when given, is the folder that
   * relative paths resolve against.
   */
  public void load(String directory, String name, String content, ConditionNode includedBy, String context)
      throws RSBException
  {
    // An empty folder leaves the path as the bare name, which may be null.
    if (directory == null || directory.length() == 0) this.path = name;
    else this.path = new File(directory, name == null ? "" : name).getPath();
    this.context = context != null ? context : directory;
    parse(content);
    this.lastModified = -1;
    // tree was set by parse just above.
    if (includedBy != null) tree.setIncludedBy(includedBy);
    // the text is the script; there is no file to read it again from
    this.reloadable = false;
    // execute checks this to skip prepare, since the path names no file to read.
    this.pathIsText = true;
  }

  /** Runs the script against the context. */
  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    if (!pathIsText) prepare();
    // Both stacks are popped in finally, so an error, a stop or a return leaves them as they were
    // before the run.
    context.session.scripts.push(this);
    context.callStack.push(path == null ? "" : path);
    try
    {
      for (Object o : tree.getChildren())
      {
        // A stop takes effect only between top-level elements.
        if (context.isStopped()) return;
        ConditionNode node = (ConditionNode) o;
        // Nodes without a directive, such as text at document level, are skipped.
        if (node.directive instanceof Directive) ((Directive) node.directive).execute(context);
      }
    }
    finally
    {
      context.callStack.pop();
      context.session.scripts.pop();
    }
  }

  /** The script element at the top of the script, or null. */
  @Override
  public OperationCall getOperation()
  {
    if (tree == null) return null;
    for (Object o : tree.getChildren())
    {
      ConditionNode node = (ConditionNode) o;
      if (node.directive instanceof OperationCall) return (OperationCall) node.directive;
    }
    return null;
  }

  @Override
  public String getPath()
  {
    return path;
  }

  /** The folder that relative paths in the script resolve against. */
  public String getContext()
  {
    return context;
  }

  // ------------------------------------------------------------------------------------------

  private void parse(String text) throws RSBException
  {
    ConditionNode root = ScriptReader.read(text, this);
    InfoDirective info = null;
    List<String> methods = new ArrayList<String>();
    // Directives are built first; the info block is then looked for one level below the top
    // elements, and the first one found wins.
    build(root, methods);
    for (Object o : root.getChildren())
    {
      ConditionNode top = (ConditionNode) o;
      for (Object c : top.getChildren())
      {
        ConditionNode child = (ConditionNode) c;
        if (child.directive instanceof InfoDirective && info == null) info = (InfoDirective) child.directive;
      }
    }
    // Methods come from the script elements; with none, a script that calls or pushes anywhere
    // counts as GET.
    if (methods.isEmpty() && runsOperation(root))
    {
      // a script without method branches runs its calls and pushes for a read
      methods.add("GET");
    }
    if (info != null && info.getDefinition() != null)
    {
      // Duplicates are dropped in first-seen order: GET, POST, GET gives "GET,POST".
      Set<String> unique = new LinkedHashSet<String>(methods);
      info.getDefinition().methods = String.join(",", unique);
    }
    // tree and body are replaced only after the whole parse succeeded, so a failed reread keeps
    // the previous script.
    this.tree = root;
    this.body = info;
  }

  /** Whether a call or a push stands anywhere in the tree below the node. */
  private static boolean runsOperation(ConditionNode node)
  {
    for (Object o : node.getChildren())
    {
      ConditionNode child = (ConditionNode) o;
      if (child.directive instanceof CallDirective || child.directive instanceof PushDirective || runsOperation(child)) return true;
    }
    return false;
  }

  /** Makes the directives of the node's children, parents before children. */
  private void build(ConditionNode node, List<String> methods) throws ConditionException
  {
    for (Object o : node.getChildren())
    {
      ConditionNode child = (ConditionNode) o;
      child.script = this;
      if (child.isText())
      {
        // Text directly under the document node gets no directive; text anywhere else becomes a
        // TextNode.
        if (node.getName() != null && !node.getName().equals("#document")) child.directive = new TextNode(child);
        continue;
      }
      Factory f = isScriptElement(child) ? KEYWORDS.get(child.getType()) : null;
      // An unknown name is an error only with a script prefix; a bare unknown element gets no
      // directive, but its children are still built.
      if (f == null && isScriptElement(child) && hasScriptPrefix(child))
      {
        throw new ConditionException(child.getName(), "Unknown keyword " + child.getName() + ".", child);
      }
      if (f != null)
      {
        Directive d = f.make(child);
        child.directive = d;
        // The parent's directive already exists here because parents are built before their
        // children.
        if (node.directive instanceof ScriptHandler) ((ScriptHandler) node.directive).attachHandler(child);
        if (d instanceof OperationCall && ((OperationCall) d).getMethods() != null)
        {
          for (String m : ((OperationCall) d).getMethods()) methods.add(m);
        }
      }
      // the elements of an info block describe the script; they do not run
      if (child.directive instanceof InfoDirective) continue;
      build(child, methods);
    }
  }

  /** Whether the element is written as a script keyword: with a script prefix, or bare. */
  private static boolean isScriptElement(ConditionNode node)
  {
    // Relies on getPrefix giving "" for an unprefixed element; a null would throw here.
    return hasScriptPrefix(node) || node.getPrefix().length() == 0;
  }

  private static boolean hasScriptPrefix(ConditionNode node)
  {
    String p = node.getPrefix();
    // Prefixes match exactly, case included.
    return p.equals("rsb") || p.equals("api") || p.equals("arc");
  }
}
