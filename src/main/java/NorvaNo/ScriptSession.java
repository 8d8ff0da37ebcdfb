/*
 * Locates and runs REST scripts for one connection. openContext builds a script context on a
 * lazily created, shared ScriptEngine and loads it with the connection, session, logger, query
 * details and inputs. findFile and listItems search the embedded file system, the plain file
 * system and the built-in script catalog, chosen by the bit flags 4, 1 and 2. runFile,
 * runOperation, openIterator and loadScript then run or load what was found. The engine, the
 * script catalog and a one-entry cache of parsed scripts live in this session and are guarded by
 * the single lock object.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.List;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class ScriptSession
{
  /**
   * Single monitor for creating the engine, creating the script catalog and using the
   * parsed-script cache slot.
   */
  private Object lock = new Object();

  // caching for running scripts
  private volatile ScriptEngine engine;
  /**
   * Set once by getScriptManager. Until it is set, validateSchema still performs its schema check.
   */
  private RestScriptCatalog scriptManager;

  private HttpConnection httpConnection;
  private Connection2 connection;
  private Session session;
  private String directory;
  private HttpTransport transport;

  /**
   * cachedFileName holds the script content string, not a file name. It is the key runFile
   * compares against to reuse cachedScript.
   */
  private String cachedFileName;
  private FileScript cachedScript;

  public ScriptSession(HttpConnection httpConnection, Session session)
  {
    this.httpConnection = httpConnection;
    this.connection = httpConnection.getConnection();
    this.session = session;
    // The transport is taken once here for the warnings findFile logs. It is null when the
    // connection is null.
    this.transport = connection == null ? null : connection.getTransport();
  }

  /**
   * Returns a context ready for runFile, runOperation or openIterator. command and collector may
   * be null. A null command skips the query objects and leaves the inputs as an empty table, and a
   * null collector adds no result collector.
   */
  public RSBContext openContext(OperationContext command, ItemCollector collector) throws RSBException
  {
    RSBContext createdContext = null;
    // Double-checked creation: the volatile engine is built once under lock. The thread that
    // builds it uses the initial context from createInitialContext instead of asking the engine
    // for a new one.
    if (engine == null)
    {
      synchronized (lock)
      {
        if (engine == null)
        {
          ScriptEngine newEngine = createEngine(this.connection);
          createdContext = newEngine.createInitialContext(); // setup and configure the engine creating this context
          newEngine.connection = null; // allow the engine to disassociate from the connection
          engine = newEngine;
        }
      }
    }

    // create a new context
    if (createdContext == null) createdContext = engine.createContext();

    // setup the context
    ContextBuilder context = ((RSBContextImpl)createdContext).getSession();
    // Every context from this session runs in provider and REST mode.
    context.options.providerMode = true;
    context.options.restMode = true;

    // add connection and session as root
    if (connection.getBooleanOption(ProviderOption.UseICoreConnectionInProvider, false))
      context.setObject("connection", this.httpConnection);
    else
      context.setObject("connection", this.connection);
    context.setObject("dataaccess", this.session);

    // add the transport for logging
    HttpTransport transport = connection == null ? null : connection.getTransport();
    context.setObject("logger", transport);

    // add the api call limiter
    context.setObject("apicalllimiter", connection.getApiCallLimiter());

    // add a state store (proxy)
    StateStore stateStore = new StateStore(transport);
    // Each context gets its own StateStore, tied to the connection's transport.
    context.setObject("statestore", stateStore);

    // add query details
    if (command != null)
    {
      context.setObject("statement", command.getStatement());
      QueryRequest query = command.getQuery();
      // Scripts get a clone of the parsed query. With no query, both query and its clone are null
      // and queryid is the empty string.
      SqlStatement queryConfig = query == null ? null : (SqlStatement)query.getParsedQuery().clone();
      context.setObject("query", queryConfig);
      context.setObject("parameters", command.getParameters());
      context.setObject("behavior", command.getBehavior());
      context.setObject("queryid", query == null ? "" : query.getId());

      // add predefined variables
      BaseExpression.addVariables(context, new RsbItem[] { 
        new ConnectionItem(this.getEngine()), 
        new QueryItem(queryConfig, command.getParameters(), command.getBehavior()),
        new ServerInfoVariables(context) });
    }

    // add result collector is desired
    if (collector != null)
    {
      CallbackItemSink resultCollector = new CallbackItemSink(collector);
      context.addResultCollector(resultCollector);
    }

    // add all query properties as local variables
    Hashtable properties = command == null ? null : command.getProperties();
    // With no command, or a command that returns no properties, the inputs start as a new empty
    // table.
    if (properties == null) properties = new Hashtable();
    if (command != null)
    {
      // Maps the numeric HTTP method to @x-http-method: 0 is GET, 1 POST, 2 MERGE, 3 DELETE and 4
      // GETDELETED. Any other value adds no entry. The entry goes into the same table the command
      // returned.
      switch (command.getHttpMethod())
      {
        case 0:
          properties.put("@x-http-method", "GET");
          break;
        case 1:
          properties.put("@x-http-method", "POST");
          break;
        case 2:
          properties.put("@x-http-method", "MERGE");
          break;
        case 3:
          properties.put("@x-http-method", "DELETE");
          break;
        case 4:
          properties.put("@x-http-method", "GETDELETED");
          break;
      }
    }
    // The properties become the script's input variables.
    context.setInputs(properties);

    return createdContext;
  }

  /**
   * Returns the connection, not the ScriptEngine. This is what ConnectionItem and the schema
   * lookups receive.
   */
  public Connection2 getEngine()
  {
    return connection;
  }

  /**
   * Does anything only while no script catalog exists. It picks the schema the same way
   * getScriptManager does. When EnableScriptManagerValidation is on (the default is true), it
   * throws if RestScriptCatalog has no API for that schema.
   */
  public void validateSchema() throws RSBException 
  {
    if (this.scriptManager == null)
    {
      String schema;
      if (connection.isOptionEnabled(ProviderOption.SupportsMultipleSchemas) )
      {
        // Connections that support multiple schemas always use the REST catalog.
        schema = "REST";
      }
      else
      {
        schema = getEngine().getSchemaName();
        // An empty schema name also falls back to REST, as does one equal, ignoring case, to the
        // CustomizedDefaultSchemaName property.
        if (StringUtil.isNullOrEmpty(schema) || StringUtil.equalsIgnoreCase(schema, getEngine().getProperty("CustomizedDefaultSchemaName")))
        {
          schema = "REST";
        }
      }

      // determine if schema is valid
      if (httpConnection.getBooleanOption(ProviderOption.EnableScriptManagerValidation, true) && !RestScriptCatalog.hasApi(schema))
        throw ExceptionHelper.create(ErrorCategory.RSB, "Script manager is not registered for schema '{0}'. Please check whether the schema is valid.", 
          new Object[]{ schema });
    }
  }

  /**
   * Loads the catalog for the resolved schema on first use. The unsynchronized check is a fast
   * path, and the re-check under the lock stops two threads from each creating a catalog.
   */
  public RestScriptCatalog getScriptManager() throws RSBException 
  {
    if (this.scriptManager != null)
    {
      return this.scriptManager;
    }

    synchronized (lock)
    {
      if (this.scriptManager == null)
      {
        String schema;
        if (connection.isOptionEnabled(ProviderOption.SupportsMultipleSchemas))
        {
          schema = "REST";
        } 
        else
        {
          schema = getEngine().getSchemaName();
          if (StringUtil.isNullOrEmpty(schema) || StringUtil.equalsIgnoreCase(schema, getEngine().getProperty("CustomizedDefaultSchemaName")))
          {
            schema = "REST";
          }
        }

        this.scriptManager = RestScriptCatalog.forApi(schema);
      }

      return this.scriptManager;
    }
  }

  /**
   * Searches all three sources: 7 sets the embedded (4), file system (1) and built-in (2) bits.
   */
  public ScriptLocation findFile(String objectName) throws RSBException
  {
    return this.findFile(objectName, 7);
  }

  /**
   * Returns the first match, checked in the order embedded, file system, built-in, whatever order
   * the bits are written in. Returns null when the name is empty, cannot be split, or matches
   * nothing. A match carries either content or a path, and runFile and loadScript use that to
   * decide how to load it.
   */
  public ScriptLocation findFile(String objectName, int syncFlags) throws RSBException
  {
    if (StringUtil.isNullOrEmpty(objectName)) return null;

    // validate the input
    ScriptLocation info = new ScriptLocation();
    try
    {
      // Only the last path element is looked up in the sources. The parent decides the directory:
      // none means the session directory, an absolute one is kept, and a relative one is resolved
      // against the session directory. Example: "sub/Orders.rsd" gives name Orders.rsd in the sub
      // folder under the script directory.
      File f = new File(objectName);
      info.name = f.getName();

      String folderName = f.getParent();
      if (StringUtil.isNullOrEmpty(folderName))
      {
        info.directory = this.getDirectory();
      }
      else if (f.isAbsolute())
      {
        info.directory = folderName;
      } 
      else
      {
        info.directory = StringUtil.resolvePath(this.getDirectory(), folderName, false);
      }
    }
    catch (Exception ex)
    {
      // Any failure while splitting the name counts as not found, and nothing is logged.
      return null;
    }

    // first check if the file is embedded
    if ((syncFlags & 4) > 0)
    {
      EmbeddedFileSystem efs = this.connection.getEmbeddedFileSystem();
      if (efs != null)
      {
        try
        {
          // The embedded lookup uses the bare name. If it fails, a warning is logged and the
          // search moves on to the next enabled source.
          String cx = efs.getContent(info.name);
          if (!StringUtil.isNullOrEmpty(cx))
          {
            // found matching file
            info.directory = null;
            info.scriptType = 4; // EMBEDDED FILE
            info.content = cx;
            return info;
          }
        }
        catch (Exception ex)
        {
          if (transport != null)
          {
            transport.log(
              5, 
              LogCategory.ROOT.child("Engine"), 
              MessageFormat.format("Warning: {0}", new Object[]{ StringUtil.getErrorMessage(ex) }
            ));
          }
        }
      }
    }

    // look for a plain file
    if ((syncFlags & 1) > 0)
    {
      FileSystemProvider fileSystemProvider = this.connection.getFileSystemProvider();
      try
      {
        if (fileSystemProvider != null)
        {
          // Through a provider, the content is returned directly and path stays null.
          String cx = fileSystemProvider.getContent(info.name, false);
          if (!StringUtil.isNullOrEmpty(cx))
          {
            // found matching file
            info.path = null;
            info.content = cx;
            info.scriptType = 1; // FILESYSTEM
            return info;
          }
        }
        else
        {
          String fileName = StringUtil.combine(info.directory, info.name);
          // names ignore case, as on the file systems that do
          String[] named = StringUtil.fileExists(fileName) || !StringUtil.directoryExists(info.directory) ? null : StringUtil.findFiles(info.directory, info.name);
          // The search runs only when the exact file is missing and the directory exists. Its
          // result is used only when exactly one file matches. Zero or several matches keep the
          // exact name, which then fails the existence check.
          if (named != null && named.length == 1) fileName = named[0];
          if (StringUtil.fileExists(fileName))
          {
            // found matching file
            info.path = fileName;
            // Disk files are returned by path only. Content stays null, so runFile calls the
            // script by path.
            info.content = null;
            info.scriptType = 1; // FILESYSTEM
            return info;
          }
        }
      }
      catch (Exception ex)
      {
        if (transport != null)
        {
          transport.log(
            5, LogCategory.ROOT.child("Engine"), 
            MessageFormat.format("Warning: {0}", new Object[] { StringUtil.getErrorMessage(ex) }
          ));
        }
      }
    }

    // lastly, check if the script is embedded
    if ((syncFlags & 2) > 0)
    {
      // validate the schema
      this.validateSchema();

      // validateSchema can throw here, so an unregistered schema ends the search with an exception
      // instead of a null result.
      RestScriptCatalog scriptManager = this.getScriptManager();
      String cx = scriptManager.getScript(info.name);
      if (!StringUtil.isNullOrEmpty(cx))
      {
        // found matching file
        info.path = null;
        info.content = cx;
        info.scriptType = 2; // BUILTIN
        return info;
      }
    }

    // not found; at least log a warning
    if (transport != null)
    {
      // The warning shows the display form of the name, or the raw name if converting it throws
      // IOException.
      String displayName;
      try
      {
        displayName = StringUtil.toDisplayName(info.name);
      }
      catch (IOException ex)
      {
        displayName = info.name;
      }

      transport.log(
        5,
        LogCategory.ROOT.child("Engine"),
        MessageFormat.format("Invalid object name ''{0}''", new Object[] { displayName }
      ));
    }

    return null;
  }

  public List<RSBItem> listItems() throws Exception 
  {
    // Lists scripts from all three sources (flags 7).
    return this.listItems(7);
  }

  /**
   * Collects script-named items from each enabled source into one ItemMap keyed by file name:
   * embedded first, then the file system, then the built-in catalog. Each item carries
   * rsb:filename and rsb:fullpath. rsb:fullpath is null for embedded, provider and built-in
   * entries.
   */
  public List<RSBItem> listItems(int syncFlags) throws Exception 
  {
    ItemMap<RSBItem> items = new ItemMap<RSBItem>();
    if ((syncFlags & 4) != 0)
    {
      EmbeddedFileSystem efs = connection.getEmbeddedFileSystem();
      if (efs != null)
      {
        for (String name : efs.getNames())
        {
          // filter scripts from files
          if (isScriptName(name))
          {
            RSBItem item = ItemFactory.create();
            item.setAttr("rsb:fullpath", null);
            item.setAttr("rsb:filename", name);
            items.put(name, item);
          }
        }
      }
    }
    if ((syncFlags & 1) != 0)
    {
      // path is set only when there is no FileSystemProvider, so provider listing and directory
      // enumeration never both run.
      String path = null;

      FileSystemProvider fileSystemProvider = connection.getFileSystemProvider();
      if (fileSystemProvider != null)
      {
        for (String name : fileSystemProvider.getNames())
        {
          // filter scripts from files
          if (isScriptName(name))
          {
            RSBItem item = ItemFactory.create();
            item.setAttr("rsb:fullpath", null);
            item.setAttr("rsb:filename", name);
            items.put(name, item);
          }
        }
      }
      else
      {
        // fall back to file system enumeration
        if (!StringUtil.isNullOrEmpty(connection.getSchemaName()))
        {
          // With a schema name set, the script location is enumerated. Otherwise the catalog
          // directory is.
          path = StringUtil.resolveDirectory(connection.getScriptLocation());
        }
        else
        {
          path = StringUtil.resolveDirectory(connection.getCatalogDirectory());
        }
      }

      if (!StringUtil.isNullOrEmpty(path))
      {
        if (StringUtil.isJarPath(path))
        {
          for (String fullPath : StringUtil.listJarEntries(path))
          {
            File f = new File(fullPath);
            String name = f.getName();
            if (isScriptName(name))
            {
              RSBItem item = ItemFactory.create();
              item.setAttr("rsb:fullpath", "jar://" + fullPath);
              item.setAttr("rsb:filename", name);
              items.put(name, item);
            }
          }
        }
        else
        {
          File dir = new File(path);
          File[] files = dir.listFiles();
          if (files != null)
          {
            for (File f : files)
            {
              String name = f.getName();
              if (isScriptName(name))
              {
                RSBItem item = ItemFactory.create();
                item.setAttr("rsb:fullpath", f.getAbsolutePath());
                item.setAttr("rsb:filename", name);
                items.put(name, item);
              }
            }
          }
        }
      }
    }

    if ((syncFlags & 2) != 0)
    {
      // The ExcludeEmbeddedSchemas property (default false) hides built-in scripts from this
      // listing only. findFile still searches them.
      if (!connection.getBooleanProperty("ExcludeEmbeddedSchemas", false))
      {
        for (String name : this.getScriptManager().getScriptNames())
        {
          // filter scripts from resources
          if (isScriptName(name))
          {
            RSBItem item = ItemFactory.create();
            item.setAttr("rsb:fullpath", null);
            item.setAttr("rsb:filename", name);
            items.put(name, item);
          }
        }
      }
    }

    return items.toList();
  }

  public List<RSBItem> listItemsFor(ScriptLocation info) throws Exception 
  {
    // prepares a output dictionary for databinding a temporary collector instance
    Hashtable toProperties = new Hashtable();
    toProperties.put("@info", "1");
    ItemCollector collector = new ItemCollector();
    RSBContext context = this.openContext(OperationContext.create(null, toProperties), collector);

    // execute script to get data
    runFile(context, info);

    // return results
    return collector.drainItems();
  }

  /**
   * With no content, the script is called by path through the context. With content, it is parsed
   * into a FileScript, or taken from the cache, and run on the context's session.
   */
  public void runFile(RSBContext context, ScriptLocation info) throws RSBException 
  {
    if (StringUtil.isNullOrEmpty(info.content))
    {
      // either an embedded script or one running from the file system
      context.call(info.path);
    }
    else
    {
      // script content is available; execute it
      ContextBuilder contextBuilder = ((RSBContextImpl)context).getSession();

      FileScript localScript = null;
      try
      {
        // The cached script is taken out of the slot while it runs, so concurrent runs never share
        // one FileScript. A second thread with the same content finds the slot empty and parses
        // its own copy.
        synchronized (lock)
        {
          // A cache hit needs equal content strings. Example: repeated runs of one embedded script
          // reuse one parse, and a run of a different script replaces it.
          if (cachedFileName != null && cachedFileName.equals(info.content))
          {
            localScript = cachedScript;
            cachedScript = null;
            cachedFileName = null;

          }
        }
        if (localScript == null)
        {
          FileScript loadedScript = new FileScript(null);
          loadedScript.load(info.directory, info.name, info.content, null, null);
          localScript = loadedScript;
        }
        localScript.execute(contextBuilder);
      }
      finally
      {
        // This runs in finally, even when execute throws. The script just used goes back into the
        // slot only if the slot is empty, so the first run to finish keeps its script cached.
        synchronized (lock)
        {
          if (cachedScript == null)
          {
            if (localScript != null)
            {
              cachedScript = localScript;
              cachedFileName = info.content;
            }
            else
            {
              cachedScript = null;
              cachedFileName = null;
            }
          }
        }
      }
    }
  }

  public void runOperation(RSBContext context, RSBOperation operation) throws RSBException 
  {
    // Runs the operation object directly on the context, with whatever inputs it already holds.
    context.call(operation);
  }

  /**
   * Loads properties as session inputs first when they are not null. A null table keeps the inputs
   * openContext set.
   */
  public void runFile(RSBContext context, ScriptLocation info, Hashtable properties) throws RSBException 
  {
    // load inputs into the session
    if (properties != null)
    {
      ContextBuilder contextBuilder = ((RSBContextImpl)context).getSession();
      contextBuilder.setInputs(properties);
    }

    // execute
    runFile(context, info);
  }

  public void runOperation(RSBContext context, RSBOperation operation, Hashtable properties) throws RSBException 
  {
    // load inputs into the session
    if (properties != null)
    {
      ContextBuilder contextBuilder = ((RSBContextImpl)context).getSession();
      contextBuilder.setInputs(properties);
    }

    // execute
    this.runOperation(context, operation);
  }

  /**
   * Builds an iterator over a script's results. Path-based scripts are prepared from the file, and
   * content-based ones are loaded from the string. Unlike runFile, this does not use the
   * parsed-script cache.
   */
  OperationIterator openIterator(RSBContext context, ScriptLocation info, Hashtable properties, ItemHandler iteratorCache) throws RSBException 
  {
    RSBContextImpl rsbContext = (RSBContextImpl)context;
    if (StringUtil.isNullOrEmpty(info.content))
    {
      // either an embedded script or one running from the file system
      FileScript script = new FileScript(info.path);
      script.prepare();
      return OperationIterator.create(rsbContext, script, null, properties, iteratorCache, true);
    }
    else
    {
      // script content is available; load it directly
      FileScript script = new FileScript(null);
      script.load(info.directory, info.name, info.content, null, null);

      return OperationIterator.create(rsbContext, script, null, properties, iteratorCache, true);
    }
  }

  OperationIterator openIterator(RSBContext context, RSBOperation operation, Hashtable properties, ItemHandler iteratorCache) throws RSBException 
  {
    // initialize new OperationIterator

    RSBContextImpl rsbContext = (RSBContextImpl)context;
    // The operation is wrapped directly, with the given properties and iterator cache.
    return OperationIterator.create(rsbContext, operation, null, properties, iteratorCache, true);
  }

  /**
   * Returns a loaded script without running it. Content wins over path. A jar path is read from
   * the jar entry and marked not cacheable. A null info, or one with neither content nor path,
   * gives null.
   */
  FileScript loadScript(ScriptLocation info) throws RSBException 
  {
    FileScript script = null;
    if (info != null)
    {
      if (info.content != null)
      {
        // script content is available; load it directly
        FileScript fs = new FileScript(null);
        fs.load(info.directory, info.name, info.content, null, null);
        script = fs;
      } 
      else if (info.path != null)
      {
        if (StringUtil.isJarPath(info.path))
        {
          String javaName = StringUtil.getJarEntryName(info.path);
          FileScript fs = new FileScript(null);
          fs.cacheable = false;
          fs.load(null, javaName, FormatterNames.readJarEntry(javaName), null, null);
          script = fs;
        }
        else
        {
          // script running from the file system
          FileScript fs = new FileScript(info.path);
          fs.prepare();
          script = fs;
        }
      }
    }

    return script;
  }

  private String getDirectory()
  {
    // The script location's directory is computed once and reused for every findFile call.
    if (this.directory == null) this.directory = StringUtil.getDirectoryName(this.connection.getScriptLocation(), false);
    return this.directory;
  }

  /**
   * Accepts only names ending in .rsd or .rsb that IdentifierUtil does not report as reserved.
   */
  private static boolean isScriptName(String name) throws RSBException 
  {
    // only collect script files
    if (!StringUtil.endsWith(name, ".rsd", true) && !StringUtil.endsWith(name, ".rsb", true)) return false;

    // but not some special files
    if (IdentifierUtil.isReserved(name)) return false;

    return true;
  }

  /**
   * Called once per session, under the lock. Engine optimizations named in
   * DisableEngineOptimization turn off feature flags 40 and 41. The method then looks for a
   * catalog path and chooses an operation resolver.
   */
  private static ScriptEngine createEngine(Connection2 connection) throws RSBException 
  {
    // setup perf improvment flags
    String[] disabledFlags = connection.getOptionValues(ProviderOption.DisableEngineOptimization);
    if (disabledFlags != null)
    {
      for (String text : disabledFlags)
      {
        // Names the option lists other than these two are ignored.
        if (text.equals("ITERATOR_SHALLOW_CLONE_RESULTS"))
        {
          FeatureFlags.set(40, false);
        }
        else if (text.equals("COMPLEX_RSBSCRIPT"))
        {
          FeatureFlags.set(41, false);
        }
      }
    }

    // setup path
    String catalogPath = null;
    // catalogPath is the catalog directory if it contains *.dll files. Otherwise it is its bin
    // subdirectory, if that exists and contains them. Any exception leaves it null.
    try
    {
      String catalogDirectory = StringUtil.resolveDirectory(connection.getCatalogDirectory());
      if (!StringUtil.isNullOrEmpty(catalogDirectory))
      {
        String binPath = StringUtil.combine(catalogDirectory, "bin");
        if (StringUtil.findFiles(catalogDirectory, "*.dll").length != 0)
        {
          // the catalog is still in the same directory
          catalogPath = catalogDirectory;
        }
        else if (StringUtil.directoryExists(binPath) && StringUtil.findFiles(binPath, "*.dll").length != 0)
        {
          // use the bin sub directory as the catalog path
          catalogPath = binPath;
        }
      }
    }
    catch (Exception ex)
    {
      // search is not enabled
    }

    // setup resolver
    ReflectiveResolver operations;
    // RSBKnownOperations can supply a resolver class, which is created through newInstance. If
    // that fails, the failure becomes an RSB-category exception. Without the option, the built-in
    // operations are used.
    Class knownOperationsClass = (Class)connection.getOption(ProviderOption.RSBKnownOperations);
    if (knownOperationsClass != null)
    {
      try
      {
        operations = (ReflectiveResolver)knownOperationsClass.newInstance();
      }
      catch (Exception ex)
      {
        throw ExceptionHelper.asRsbExceptionWithCategory(ex, ErrorCategory.RSB);
      }
    }
    else
    {
      operations = defaultOperations();
    }
    // Resolvers that implement ConnectionAware receive the connection before the engine is built
    // around them.
    if (operations instanceof ConnectionAware) ((ConnectionAware)operations).setConnection(connection);

    // create the engine
    ScriptEngine engine = 
      new ScriptEngine(
        null, 
        catalogPath, 
        operations,
        8);
    return engine;
  }

  private static ReflectiveResolver defaultOperations()
  {
    return BuiltinOperations.create();
  }
}
