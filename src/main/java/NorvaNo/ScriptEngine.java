package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * The script engine of a connection: it knows the operations scripts may call (a resolver) and
 * the classes they may load (a registry over the engine's classes and the jars of the catalog
 * folder), and makes the contexts scripts run in.
 */
public class ScriptEngine
{
  /** The connection the engine is set up for; set while it is set up, cleared after. */
  public Object connection;

  private final ClassLoader loader;
  private final String catalogPath;
  private final ReflectiveResolver operations;
  private final int flags;
  private final ClassRegistry registry;
  /** Scripts read by path (included scripts), by their full path. */
  private final java.util.Hashtable<String, CompiledScript> scripts = new java.util.Hashtable<String, CompiledScript>();

  /**
   * @param loader the class loader of extra classes (null for the engine's own)
   * @param catalogPath the folder of jars with more operations and formatters, or null
   * @param operations the operations scripts call by name
   * @param flags engine flags (8: contexts started from a context do not take over its inputs)
   */
  public ScriptEngine(ClassLoader loader, String catalogPath, ReflectiveResolver operations, int flags)
  {
    this.loader = loader;
    this.catalogPath = catalogPath;
    this.operations = operations;
    this.flags = flags;
    // The registry is made once per engine, over the jars of the catalog folder given here.
    this.registry = new ClassRegistry(new JarTypeFinder(catalogPath, null));
  }

  /**
   * Makes the first context of the engine. It holds the engine's connection, when one is set, as
   * its "connection" object.
   */
  public RSBContext createInitialContext()
  {
    ContextBuilder b = new ContextBuilder(this);
    // Only the initial context gets the connection; contexts from createContext start without it.
    if (connection != null) b.setObject("connection", connection);
    return new RSBContextImpl(b);
  }

  /** Makes a new context of the engine. */
  public RSBContext createContext()
  {
    return new RSBContextImpl(new ContextBuilder(this));
  }

  public int getFlags()
  {
    return flags;
  }

  public ClassRegistry getRegistry()
  {
    return registry;
  }

  public String getCatalogPath()
  {
    return catalogPath;
  }

  public ClassLoader getClassLoader()
  {
    // With no loader given, the class loader that loaded the engine itself is used.
    return loader != null ? loader : ScriptEngine.class.getClassLoader();
  }

  /** The script kept for the full path, or null. */
  public CompiledScript getCachedScript(String path)
  {
    // A null path finds nothing rather than reaching Hashtable, which refuses null keys.
    return path == null ? null : scripts.get(path);
  }

  /** Keeps the script for the full path. */
  public void cacheScript(String path, CompiledScript script)
  {
    // Null paths and scripts are dropped without error, as Hashtable refuses null keys and values.
    // A later script for the same path replaces the earlier one.
    if (path != null && script != null) scripts.put(path, script);
  }

  /** The operation of that name from the engine's resolver, or null. */
  public Object lookupOperation(String name) throws RSBException
  {
    // Without a resolver no operation is found, instead of failing.
    return operations == null ? null : operations.lookupObject(name);
  }
}
