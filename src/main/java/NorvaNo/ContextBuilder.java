package NorvaNo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBLanguageService;
import rssbus.RSBOperation;

/**
 * The state of one script run, or of one operation called from it: the named items (the inputs
 * "_input", the meta item "_meta", the script's default item and the items that calls fill), the
 * handler that receives pushed items, the named objects of the session ("connection", "query",
 * ...), options and settings, and the call stack. RSBContextImpl shows a context to operations.
 * <p>
 * Unqualified attributes in a script (<code>[name]</code>, <code>&lt;set attr="name"/&gt;</code>)
 * refer to the current item: the default item at the top of a script, the item being handled
 * inside a call.
 */
public class ContextBuilder
{
  /** Name of the script's default item, which starts as a copy of the inputs. */
  static final String DEFAULT_ITEM = "_";

  /** The engine the context belongs to. */
  public ScriptEngine runtime;
  /** The named items, keyed by lower-case name. Shared with the contexts started from this one. */
  public Hashtable scope;
  /** Whoever opened the context (a session, a connection), when it said so. */
  public Object owner;
  /**
   * Shared by reference with every context started from this one, so a change made in a child is
   * seen here too.
   */
  public ContextOptions options;
  /** Option values by name; the keys in options.inheritedKeys pass to started contexts. */
  public Hashtable optionValues;
  /**
   * Shared by reference with started contexts. Its convertOutput decides whether writeItem
   * converts items before pushing them.
   */
  public ContextSettings settings;
  /** Names of the operations being called, innermost on top. */
  public Stack callStack = new Stack();
  /** State shared by all contexts of one run. */
  public RunState session;
  /** Where text output of the script goes, or null. */
  public OutputStream outputStream;
  /** What the run knows of its caller ("" gives the ContextEntry of the run). */
  public Hashtable entries;
  /** Where the "_log" item (LogChannel) writes the script's log messages; null when the host gave none. */
  public ErrorLogger logger;
  /** Where the run logs the failures it handles itself (a cache it cannot write, ...). */
  public final ErrorLogger log = new ErrorLogger("script");

  /**
   * Null only in a top context. getObject walks this chain upwards.
   */
  private final ContextBuilder parent;
  /** Objects set in this context; lookups fall back to the parent's. */
  private final Hashtable objects;
  /**
   * Named streams, keyed by lower-case name. One table serves every context of the run, so a
   * stream set in a child is seen everywhere.
   */
  private final Hashtable streams;
  /**
   * Taken from the engine when the top context is made (0 without an engine) and inherited
   * unchanged.
   */
  private final int flags;

  /**
   * In a top context this hands items to the collectors. In a started context it is the given
   * handler, or else the parent's writeItem.
   */
  private ItemHandler pusher;
  /**
   * Read only by the top context's own default pusher. A started context gets a new, separate
   * list.
   */
  private final List<ItemHandler> collectors;
  /**
   * Set only by run(). While it is null, getInputNode falls back to the inputs.
   */
  private AttributeMap inputNode;
  private AttributeMap outputNode;
  private AttributeMap metaNode;
  /**
   * popParams never removes the last entry. Contexts made by the private constructor start with an
   * empty stack, and their callers push to it.
   */
  private final Stack<AttributeMap> params = new Stack<AttributeMap>();
  /**
   * The innermost item is on top. While the stack is empty, unqualified attributes go to the
   * default item "_".
   */
  private final Stack<AttributeMap> currentItems = new Stack<AttributeMap>();
  private final Stack<Directive> directives = new Stack<Directive>();

  private InfoDirective info;
  /**
   * Set by push(InfoDirective) and cleared again by prepare.
   */
  private boolean stopped;
  private int line;
  /**
   * Holds the first reported error. Later reports leave it and errorLine unchanged.
   */
  private Directive errorDirective;
  private int errorLine;

  /** State that all contexts of a run share. */
  public static class RunState
  {
    /** Paths of the scripts being included, innermost on top. */
    public Stack includeStack = new Stack();
    /** The script elements (OperationCall) being run, innermost on top. */
    public Stack callStack = new Stack();
    /** Operation definitions of the scripts read in this run, by name. */
    public Hashtable operations = new Hashtable();
    /** The scripts being run (FileScript), innermost on top. */
    public Stack scripts = new Stack();
  }

  /** A new top context of the engine. */
  public ContextBuilder(ScriptEngine runtime)
  {
    this.runtime = runtime;
    this.parent = null;
    // A context without an engine has no flags set.
    this.flags = runtime == null ? 0 : runtime.getFlags();
    this.scope = new Hashtable();
    this.objects = new Hashtable();
    this.streams = new Hashtable();
    this.options = new ContextOptions();
    this.optionValues = new Hashtable();
    this.settings = new ContextSettings();
    this.session = new RunState();
    this.entries = new Hashtable();
    this.entries.put("", new ContextEntry());
    this.collectors = new ArrayList<ItemHandler>();
    // A top context has no parent to forward to, so pushed items go to the collectors.
    this.pusher = new ItemHandler()
    {
      public void onItem(ContextBuilder context, AttributeMap item) throws RSBException
      {
        deliver(item);
      }
    };
    this.metaNode = new AttributeMap();
    this.outputNode = new AttributeMap();
    // Only "_meta" is put in scope here. The "_" item is made by prepare, or by the first
    // getCurrentItem.
    scope.put("_meta", metaNode);
    // These are the first inputs, so getParams is never null in a top context.
    pushParams(new AttributeMap());
  }

  /**
   * A new top context for a script the web host runs ({@link ConnectionManager#createContext}):
   * an engine with the built-in operations, owned by the host. The session (when given) is its
   * "session" object and the debugger its "debugger"; out receives the script's text output and
   * errors (when given) is its "errors" stream. The request mode is the host's business.
   */
  public ContextBuilder(Object host, Session session, OutputStream out, OutputStream errors, Debugger debugger,
      int requestMode)
  {
    // Flag 8 means, per hasFlag, that started contexts do not inherit inputs.
    this(new ScriptEngine(null, null, BuiltinOperations.create(), 8));
    this.owner = host;
    this.outputStream = out;
    // Nulls are skipped: setObject would treat null as a removal, and a Hashtable put of a null
    // stream would throw.
    if (session != null) setObject("session", session);
    if (debugger != null) setObject("debugger", debugger);
    if (errors != null) setOutputStream("errors", errors);
  }

  /**
   * A context that shares this one's engine, items, settings and run state. Items pushed in it go
   * to the handler (or, without one, to this context). Objects set in it stay in it.
   */
  private ContextBuilder(ContextBuilder parent, ItemHandler handler, ScriptEngine runtime, Hashtable scope,
      boolean ownObjects)
  {
    this.parent = parent;
    this.runtime = runtime;
    this.flags = parent.flags;
    // A null scope shares the parent's items. A given table gives the child items of its own.
    this.scope = scope == null ? parent.scope : scope;
    // With ownObjects, objects set in the child stay in the child, but getObject still falls back
    // to the parent's. Without it, both contexts write to the same table.
    this.objects = ownObjects ? new Hashtable() : parent.objects;
    // Streams, options, settings, run state, entries, logger and output stream are one shared set
    // for the whole run.
    this.streams = parent.streams;
    this.owner = parent.owner;
    this.options = parent.options;
    this.optionValues = parent.optionValues;
    this.settings = parent.settings;
    this.session = parent.session;
    this.entries = parent.entries;
    this.logger = parent.logger;
    this.outputStream = parent.outputStream;
    // Collectors are not inherited.
    this.collectors = new ArrayList<ItemHandler>();
    final ContextBuilder up = parent;
    // With no handler, an item pushed here goes through the parent's writeItem, and so on up the
    // chain to the top context's collectors.
    this.pusher = handler != null ? handler : new ItemHandler()
    {
      public void onItem(ContextBuilder context, AttributeMap item) throws RSBException
      {
        up.writeItem(item);
      }
    };
    // The meta item and info are shared. The params, current items, call stack and output item are
    // not; callers set them.
    this.metaNode = parent.metaNode;
    this.info = parent.info;
  }

  // ------------------------------------------------------------------------------------------
  // Contexts started from this one

  /**
   * A context for a background run (OperationIterator): it shares the items of the given scope
   * and pushes to the handler. The params, when given, are its inputs; otherwise it starts with
   * empty inputs.
   */
  public ContextBuilder createChild(ItemHandler handler, ScriptEngine runtime, Hashtable scope, AttributeMap params)
  {
    ContextBuilder child = new ContextBuilder(this, handler, runtime == null ? this.runtime : runtime, scope, true);
    child.outputNode = new AttributeMap();
    // inputNode stays null, so getInputNode falls back to the params pushed next.
    child.inputNode = null;
    child.pushParams(params == null ? new AttributeMap() : params);
    // The child gets its own stack holding the same items, so unqualified attributes resolve as
    // they do here. Its pushes and pops leave this stack alone. Unlike derive, the call stack
    // starts empty.
    child.currentItems.addAll(currentItems);
    return child;
  }

  /**
   * A context for a call the engine makes on its own behalf (asking an authorization feed, for
   * example): it shares this one's state, fills the given output item, and keeps objects and
   * settings set in it to itself.
   */
  public ContextBuilder derive(AttributeMap output, ScriptEngine runtime, Hashtable scope)
  {
    ContextBuilder child = new ContextBuilder(this, null, runtime == null ? this.runtime : runtime, scope, true);
    child.outputNode = output != null ? output : new AttributeMap();
    // The inputs item itself is shared, so any change the call makes to it is seen here.
    child.pushParams(getParams());
    // The callee sees the chain of calls that led to it.
    child.callStack.addAll(callStack);
    return child;
  }

  /** Whether the engine was made with the given flag (8: started contexts do not inherit inputs). */
  public boolean hasFlag(int flag)
  {
    return (flags & flag) != 0;
  }

  // ------------------------------------------------------------------------------------------
  // Items

  /** The current inputs ("_input"). */
  public AttributeMap getParams()
  {
    return params.isEmpty() ? null : params.peek();
  }

  /** Makes the item the inputs until popParams. */
  public void pushParams(AttributeMap map)
  {
    params.push(map);
  }

  /**
   * Never pops the last inputs, so a context that had any keeps a non-null getParams.
   */
  public void popParams()
  {
    if (params.size() > 1) params.pop();
  }

  /** The inputs ("_input"). */
  public AttributeMap getInput()
  {
    return getParams();
  }

  /** The named item, or null when there is none. */
  public AttributeMap getItem(String name)
  {
    if (name == null) return null;
    // Names are case-insensitive, because putItem stores them in lower case.
    String key = name.toLowerCase();
    // "_input" is never in scope; it maps to the top of the params stack.
    if (key.equals("_input")) return getParams();
    return (AttributeMap) scope.get(key);
  }

  /** The named item; it is made (empty) when there is none. */
  public AttributeMap getOutputItem(String name)
  {
    AttributeMap map = getItem(name);
    if (map == null)
    {
      map = new AttributeMap();
      putItem(name, map);
    }
    return map;
  }

  /** Stores the item under the name, replacing any item of that name. */
  public void putItem(String name, AttributeMap map)
  {
    // "_input" replaces the top inputs rather than adding a new entry, so the stack depth is
    // unchanged. The stack must not be empty, or pop throws EmptyStackException. A null name
    // throws here.
    if (name.equalsIgnoreCase("_input"))
    {
      params.pop();
      pushParams(map);
      return;
    }
    scope.put(name.toLowerCase(), map);
  }

  /** The item that unqualified attributes refer to. */
  public AttributeMap getCurrentItem()
  {
    if (!currentItems.isEmpty()) return currentItems.peek();
    // Falls back to the default item, and makes an empty one if prepare has not run.
    return getOutputItem(DEFAULT_ITEM);
  }

  /** Makes the item the current item until popCurrentItem. */
  public void pushCurrentItem(AttributeMap map)
  {
    currentItems.push(map);
  }

  public void popCurrentItem()
  {
    if (!currentItems.isEmpty()) currentItems.pop();
  }

  /**
   * Replaces the inputs with the entries of the map: a String value is one value, a List of
   * Strings several values, an InputStream or OutputStream a named stream ("stream:" + key). A key
   * that cannot name an attribute is made into one. Then the context is prepared.
   */
  public void setInputs(java.util.Map contentMap)
  {
    // The inputs item is emptied in place rather than replaced, so references to it stay valid.
    // Inputs must already be on the stack.
    AttributeMap input = getParams();
    input.clearAttrs("*");
    if (contentMap != null)
    {
      for (Object k : contentMap.keySet())
      {
        // Keys must be Strings; any other key type throws ClassCastException.
        String key = (String) k;
        Object val = contentMap.get(k);
        // validateColumnName returning null means the key cannot name an attribute as it stands.
        if (FormatterNames.validateColumnName(key) == null) key = StringUtil.toValidName(key);
        // Values of any other type, null included, are skipped. Streams become run-wide streams
        // named "stream:" + key instead of attributes.
        if (val instanceof String) input.appendAttr(key, (String) val);
        else if (val instanceof java.util.List)
        {
          // Each element is appended under key + "#". Elements must be Strings, or the cast
          // throws.
          for (Object v : (java.util.List) val) input.appendAttr(key + "#", (String) v);
        }
        else if (val instanceof InputStream) setInputStream("stream:" + key, (InputStream) val);
        else if (val instanceof OutputStream) setOutputStream("stream:" + key, (OutputStream) val);
      }
    }
    // Must come last, because prepare builds "_" from the inputs just set.
    prepare();
  }

  /** Readies the context once its inputs are set: the default item starts as a copy of them. */
  public void prepare()
  {
    // Must follow the setting of the inputs, since "_" is built from them.
    AttributeMap def = AttributeMap.copyOf(getParams(), true);
    putItem(DEFAULT_ITEM, def);
    // A new run clears the stop left behind by an info listing.
    stopped = false;
  }

  /** An empty item. */
  public AttributeMap newAttributeMap()
  {
    return new AttributeMap();
  }

  /** The output item of the context, emptied for a new item. */
  public AttributeMap newOutputItem()
  {
    // The same object is reused each time. writeItem empties it after the push, so callers must
    // not keep its values across pushes.
    outputNode.clearAttrs("*");
    return outputNode;
  }

  /** The input item an operation running in this context reads. */
  public AttributeMap getInputNode()
  {
    return inputNode != null ? inputNode : getParams();
  }

  /** The output item an operation running in this context fills. */
  public AttributeMap getOutputNode()
  {
    return outputNode;
  }

  public AttributeMap getMetaNode()
  {
    return metaNode;
  }

  // ------------------------------------------------------------------------------------------
  // Pushed items

  /** The handler that receives the items pushed in this context. */
  public ItemHandler getPusher()
  {
    return pusher;
  }

  /** Replaces the handler that receives the items pushed in this context. */
  public void setPusher(ItemHandler handler)
  {
    pusher = handler;
  }

  /** Adds a receiver of the items pushed in a top context. */
  public void addResultCollector(ItemHandler collector)
  {
    if (collector != null) collectors.add(collector);
  }

  /**
   * Pushes the item. When it is this context's own output item, it is emptied after the push.
   */
  public void writeItem(AttributeMap item) throws RSBException
  {
    // With convertOutput set, the handler gets the result of AttributeMap.convert instead of the
    // item itself.
    AttributeMap out = settings.convertOutput ? AttributeMap.convert(item, true) : item;
    pusher.onItem(this, out);
    // Compares against the original item, not the converted one. Only the context's own output
    // item is emptied; items that callers made keep their values.
    if (item == outputNode) item.clearAttrs("*");
  }

  /** Hands an item pushed in a top context to each collector, as a copy of its own. */
  private void deliver(AttributeMap item) throws RSBException
  {
    for (ItemHandler c : collectors)
    {
      // A collector that throws stops delivery to the collectors after it.
      c.onItem(this, AttributeMap.copyOf(item, false));
    }
  }

  // ------------------------------------------------------------------------------------------
  // Calls

  /**
   * Calls the operation named by op with the input item. Each item it pushes goes to the sink,
   * or, without one, is pushed in this context. The output item, when given, is the item the
   * operation fills; the queries item is visible to it as "_query".
   */
  public void call(String op, AttributeMap input, ItemHandler sink, AttributeMap output, AttributeMap queries)
      throws RSBException
  {
    if (op == null) throw new RSBException("rsb:call", "The operation must be specified.");
    // Names ending in .rsd or .rsb (any case) run as script files. The output and queries items
    // are not passed on to them.
    if (isScriptName(op))
    {
      runScript(op, input, sink);
      return;
    }
    run(op, resolveOperation(op), input, sink, output, queries);
  }

  /** Whether the name is that of a script file (.rsd or .rsb). */
  private static boolean isScriptName(String name)
  {
    String n = name.toLowerCase();
    return n.endsWith(".rsd") || n.endsWith(".rsb");
  }

  /**
   * Runs the script file at the path (see FormatterNames.mapPath) with the input item as its
   * inputs (without one, with the inputs of this context). Its items go to the sink or, without
   * one, are pushed in this context.
   */
  private void runScript(String path, AttributeMap input, ItemHandler sink) throws RSBException
  {
    String full = new java.io.File(FormatterNames.mapPath(this, path)).getAbsolutePath();
    // Cached by absolute path, so two relative paths that give the same absolute path share one
    // compiled script.
    CompiledScript script = runtime == null ? null : runtime.getCachedScript(full);
    if (script == null)
    {
      FileScript fs = new FileScript(full);
      fs.prepare();
      // Only scripts that prepare marks as cacheable are kept. Others are read again on every
      // call.
      if (runtime != null && fs.cacheable) runtime.cacheScript(full, fs);
      script = fs;
    }
    // A fresh scope gives the called script items of its own. With ownObjects false, objects it
    // sets land in this context's table.
    ContextBuilder child = new ContextBuilder(this, sink, runtime, new Hashtable(), false);
    // the engine's items (_meta, _query, _connection, _about ...) are seen by the called script too
    for (Object name : scope.keySet()) if (((String) name).startsWith("_")) child.scope.put(name, scope.get(name));
    // Put after the "_" items are copied, so the script sees this context's meta item even when
    // scope holds a different "_meta" (as in getFeed).
    child.scope.put("_meta", metaNode);
    child.pushParams(input != null ? input : AttributeMap.copyOf(getParams(), true));
    // Must follow pushParams, because it fills "_" from those inputs.
    child.prepare();
    child.callStack.addAll(callStack);
    // The call stack is this context's, with the path on top.
    child.callStack.push(path);
    script.execute(child);
  }

  /** Calls the operation; see call(String, ...). */
  public void call(RSBOperation op, AttributeMap input, ItemHandler sink, AttributeMap output, AttributeMap queries)
      throws RSBException
  {
    if (op == null) throw new RSBException("rsb:call", "The operation must be specified.");
    run(op.getClass().getName(), op, input, sink, output, queries);
  }

  private void run(String name, RSBOperation op, AttributeMap input, ItemHandler sink, AttributeMap output,
      AttributeMap queries) throws RSBException
  {
    // The operation shares this context's items and writes to this context's object table.
    ContextBuilder child = new ContextBuilder(this, sink, runtime, null, false);
    child.inputNode = input != null ? input : new AttributeMap();
    child.outputNode = output != null ? output : new AttributeMap();
    child.params.push(child.inputNode);
    // "_query" is set in the shared object table, so it is visible here too while the call runs.
    // The finally block restores the previous value, or removes it, even when exec or finish
    // throws.
    Object previousQuery = objects.get("_query");
    if (queries != null) child.objects.put("_query", queries);
    child.callStack.addAll(callStack);
    child.callStack.push(name);
    RSBContextImpl context = new RSBContextImpl(child);
    try
    {
      op.exec(context);
      // finish runs only when exec returns normally.
      finish(op, context);
    }
    finally
    {
      if (queries != null)
      {
        if (previousQuery == null) objects.remove("_query");
        else objects.put("_query", previousQuery);
      }
    }
  }

  /**
   * Calls the operation's public finish(RSBContext), when it has one, once exec has returned:
   * the step that completes its work (CsvWriteOperation moves the rewritten file into place).
   */
  private static void finish(RSBOperation op, RSBContext context) throws RSBException
  {
    java.lang.reflect.Method m;
    try
    {
      // getMethod finds only public methods, inherited ones included. No such method means there
      // is nothing to finish.
      m = op.getClass().getMethod("finish", RSBContext.class);
    }
    catch (NoSuchMethodException e)
    {
      return;
    }
    try
    {
      m.invoke(op, context);
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      // Unwraps the reflection wrapper so callers see the operation's own RSBException or
      // RuntimeException. Anything else, Errors included, is wrapped as rsb:finish, and a null
      // message becomes the text "null".
      Throwable t = e.getCause();
      if (t instanceof RSBException) throw (RSBException) t;
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      throw new RSBException("rsb:finish", String.valueOf(t.getMessage()), t);
    }
    catch (IllegalAccessException e)
    {
      throw new RSBException("rsb:finish", e.getMessage(), e);
    }
  }

  /**
   * Runs the operation of the request and returns copies of the items it pushes.
   */
  public Vector getFeed(FeedRequest request, AttributeMap input, AttributeMap output, AttributeMap meta)
      throws RSBException
  {
    final Vector items = new Vector();
    ItemHandler gather = new ItemHandler()
    {
      public void onItem(ContextBuilder context, AttributeMap item)
      {
        // Copied because the pushing context empties its own output item right after each push
        // (see writeItem).
        items.add(AttributeMap.copyOf(item, true));
      }
    };
    ContextBuilder ctx = this;
    // A different meta item needs a context of its own, so this context's meta item is not
    // replaced.
    if (meta != null && meta != metaNode)
    {
      ctx = new ContextBuilder(this, null, runtime, null, false);
      ctx.metaNode = meta;
      ctx.callStack.addAll(callStack);
    }
    // An operation object is run directly. Otherwise the request runs by name, which may be a
    // script file.
    if (request.getOperation() != null) ctx.call(request.getOperation(), input, gather, output, null);
    else ctx.call(request.getOperationName(), input, gather, output, null);
    return items;
  }

  /** Finds an operation by name: first among the engine's operations, then as a class. */
  RSBOperation resolveOperation(String name) throws RSBException
  {
    Object found = runtime == null ? null : runtime.lookupOperation(name);
    if (found instanceof RSBOperation) return (RSBOperation) found;
    // An engine entry that is not an RSBOperation is an error; no class of that name is tried.
    if (found != null)
    {
      throw new RSBException("rsb:load_operation", "The object found for '" + name + "' is not an operation.");
    }
    // Reached without an engine, or when the engine has no entry for the name.
    return new FormatterLoader().loadOperation(name, this);
  }

  /** The registry that finds formatters and operations by name. */
  public ClassRegistry getRegistry()
  {
    return runtime == null ? ClassRegistry.getDefault() : runtime.getRegistry();
  }

  // ------------------------------------------------------------------------------------------
  // Objects and services

  /** The named object of the session (name compared without case), or null. */
  public Object getObject(String name)
  {
    if (name == null) return null;
    String key = name.toLowerCase();
    // An object set in a child hides the parent's object of the same name. Null values are never
    // stored, so null means the name was found nowhere.
    for (ContextBuilder c = this; c != null; c = c.parent)
    {
      Object v = c.objects.get(key);
      if (v != null) return v;
    }
    return null;
  }

  /** Stores a named object; null removes it. */
  public void setObject(String name, Object value)
  {
    String key = name.toLowerCase();
    // Null removes the entry because a Hashtable cannot hold null values. Only this context's
    // table changes, so a parent's object of the same name shows again.
    if (value == null) objects.remove(key);
    else objects.put(key, value);
  }

  /**
   * The named service: "file.service" reads and writes files by path or URI,
   * "language.service" gives the script's items by name. Null for any other name.
   */
  public Object getService(String name)
  {
    // Each call makes a new service object.
    if ("file.service".equalsIgnoreCase(name)) return new SchemeFileService(this);
    if ("language.service".equalsIgnoreCase(name))
    {
      return new RSBLanguageService()
      {
        public rssbus.RSBItem getItem(String itemName)
        {
          AttributeMap map = ContextBuilder.this.getItem(itemName);
          return map == null ? null : new RsbItemAdapter(map);
        }
      };
    }
    return null;
  }

  /** Stores a named input stream of the run. */
  public void setInputStream(String name, InputStream stream)
  {
    // Input and output streams share one namespace, so a name used for both keeps only the last
    // stream. A null stream throws.
    streams.put(name.toLowerCase(), stream);
  }

  /** Stores a named output stream of the run. */
  public void setOutputStream(String name, OutputStream stream)
  {
    streams.put(name.toLowerCase(), stream);
  }

  /** The named stream set with setInputStream or setOutputStream, or null. */
  public Object getStream(String name)
  {
    return name == null ? null : streams.get(name.toLowerCase());
  }

  public OutputStream getOutputStream()
  {
    return outputStream;
  }

  public void setOutputStream(OutputStream stream)
  {
    outputStream = stream;
  }

  // ------------------------------------------------------------------------------------------
  // Script state

  /** The folder of the script that runs now, or null when no script file runs. */
  public String getScriptDirectory()
  {
    // Searches from the innermost script outwards and skips scripts with no folder.
    for (int i = session.scripts.size() - 1; i >= 0; i--)
    {
      FileScript fs = (FileScript) session.scripts.get(i);
      if (fs.getContext() != null) return fs.getContext();
    }
    return null;
  }

  /** The folder of the first script of the run (what "~" stands for in paths), or null. */
  public String getRootDirectory()
  {
    // Searches from the outermost script inwards. When no script has a folder, the engine's
    // catalog path is used.
    for (int i = 0; i < session.scripts.size(); i++)
    {
      FileScript fs = (FileScript) session.scripts.get(i);
      if (fs.getContext() != null) return fs.getContext();
    }
    return runtime == null ? null : runtime.getCatalogPath();
  }

  /**
   * The output format the run asks for: the value of an "@format" input, else the first of the
   * "@json", "@xml", "@html", "@csv" inputs that is set; "xml" by default.
   */
  public String getFormat()
  {
    AttributeMap in = getParams();
    if (in != null)
    {
      String f = in.getAttr("@format");
      // An empty @format counts as unset.
      if (f != null && f.length() > 0) return f.toLowerCase();
      // The order matters: when several are set, json wins, then xml, html and csv.
      for (String name : new String[] { "json", "xml", "html", "csv" })
      {
        if (in.getAttrCount("@" + name) > 0) return name;
      }
    }
    return "xml";
  }

  /** The name of the innermost script being run ("people" for people.rsd), or null outside a script. */
  public String getScriptName()
  {
    return session.scripts.isEmpty() ? null : FormatterNames.nameOf(((FileScript) session.scripts.peek()).path);
  }

  /** The HTTP method the run answers ("@x-http-method" of the inputs, GET by default). */
  public String getMethod()
  {
    AttributeMap in = getParams();
    String m = in == null ? null : in.getAttr("@x-http-method");
    // Returned as given, not upper-cased. An empty value counts as unset.
    return m == null || m.length() == 0 ? "GET" : m;
  }

  /** Whether the run only lists the script's info ("@info" among the inputs). */
  public boolean isInfoRequest()
  {
    AttributeMap in = getParams();
    return in != null && in.getAttrCount("@info") > 0;
  }

  /** Records the info block of the script being run. */
  public void add(InfoDirective directive)
  {
    info = directive;
    OperationDef def = directive.getDefinition();
    // Keyed by lower-case name in the run-wide table, so a later definition with the same name
    // replaces the earlier one.
    if (def != null && def.name != null) session.operations.put(def.name.toLowerCase(), def);
  }

  /**
   * Reaches the info block: when the run only lists the script's info, its items are pushed and
   * the run stops there.
   */
  public void push(InfoDirective directive) throws RSBException
  {
    // Outside an info request nothing happens and the run goes on.
    if (!isInfoRequest()) return;
    OperationDef def = directive.getDefinition();
    if (def != null)
    {
      for (AttributeMap item : def.getItems()) writeItem(item);
    }
    // The run stops even when the block defines no items.
    stopped = true;
  }

  /** The info block of the script being run, or null. */
  public InfoDirective getInfo()
  {
    return info;
  }

  /** Whether the run has ended early (after listing the info). */
  public boolean isStopped()
  {
    return stopped;
  }

  /** The line of the script that runs now. */
  public void setLine(int line)
  {
    this.line = line;
  }

  public int getLine()
  {
    return line;
  }

  public void enter(Directive directive)
  {
    directives.push(directive);
  }

  public void exit(Directive directive)
  {
    // Usually the directive is on top. Otherwise it is removed from deeper in the stack, and the
    // ones above it stay.
    if (!directives.isEmpty() && directives.peek() == directive) directives.pop();
    else directives.remove(directive);
  }

  /** Records where a run failed: the element and line of the innermost error. */
  public void onError(Directive directive, RSBException e)
  {
    // Only the first report is kept, so later calls do not move the recorded element and line.
    if (errorDirective == null)
    {
      errorDirective = directive;
      errorLine = line;
    }
  }

  /** The element where the run failed first, or null. */
  public Directive getErrorDirective()
  {
    return errorDirective;
  }

  public int getErrorLine()
  {
    return errorLine;
  }
}
