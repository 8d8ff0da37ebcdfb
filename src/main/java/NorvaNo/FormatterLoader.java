/*
 * Resolves operations, formatters, item and feed formatters, compiled scripts and functions
 * through the registry of a ContextBuilder, creating found classes through their no-argument
 * constructor. The typed load methods share loadRaw, passing a kind code (1 operation, 2
 * formatter, 3 item formatter, 4 feed formatter), and turn a null result into an RSBException;
 * compiled scripts look up kind 5 directly. loadFunction keeps resolved Method objects in a static
 * table shared by all loaders and guarded by lock.
 */
package NorvaNo;

import java.lang.reflect.Method;
import java.util.Hashtable;

import rssbus.RSBException;
import rssbus.RSBFeedFormatter;
import rssbus.RSBFormatter;
import rssbus.RSBItemFormatter;
import rssbus.RSBOperation;

public class FormatterLoader
{
  /**
   * Instantiation failures are logged only when this is non-null; an RSBException is thrown either
   * way.
   */
  private ErrorLogger logger;

  private static final Object lock = new Object();
  private static final Hashtable cache = new Hashtable();

  /**
   * Class.newInstance needs an accessible no-argument constructor, and anything the constructor
   * throws propagates.
   */
  public static Object instantiate(Class clazz) throws InstantiationException, IllegalAccessException
  {
    return clazz.newInstance();
  }

  public RSBFeedFormatter loadFeedFormatter(String format, ContextBuilder b) throws RSBException
  {
    Object obj = loadRaw(format, 4, b);
    if (obj == null)
    {
      throw new RSBException("rsb:load_formatter", "The formatter '" + format + "' could not be found.");
    }

    // A registered type that does not implement RSBFeedFormatter fails here with a
    // ClassCastException.
    return (RSBFeedFormatter)obj;
  }

  public RSBFormatter loadFormatter(String format, ContextBuilder b) throws RSBException
  {
    Object obj = loadRaw(format, 2, b);
    if (obj == null)
    {
      throw new RSBException("rsb:load_formatter", "The formatter '" + format + "' could not be found.");
    }

    return (RSBFormatter)obj;
  }

  public RSBItemFormatter loadItemFormatter(String format, ContextBuilder b) throws RSBException
  {
    Object obj = loadRaw(format, 3, b);
    if (obj == null)
    {
      throw new RSBException("rsb:load_formatter", "The formatter '" + format + "' could not be found.");
    }

    return (RSBItemFormatter)obj;
  }

  public RSBOperation loadOperation(String op, ContextBuilder b) throws RSBException
  {
    Object obj = loadRaw(op, 1, b);
    if (obj == null)
    {
      throw new RSBException("rsb:load_operation", "The operation '" + op + "' could not be found.");
    }

    return (RSBOperation)obj;
  }

  public CompiledScript loadCompiledScript(String script, ContextBuilder b) throws RSBException
  {
    FormatterDescriptor fd = b.getRegistry().find(script, 5);
    if (fd == null || fd.type == null)
    {
      throw new RSBException("rsb:load_compiled_script", "The compiled script type '" + script + "' could not be found.");
    }

    CompiledScript compiledScript;

    try
    {
      compiledScript = (CompiledScript)instantiate(fd.type);
    }
    catch (Exception ex)
    {
      if (logger != null)
        logger.log("Error while instantiating compiled script object", ex);

      throw new RSBException("rsb:load_compiled_script", "Unable to instantiate class " + script + ". " + ex.getMessage());
    }

    return compiledScript;
  }

  public Method loadFunction(String function, String method, String[] args, ContextBuilder b) throws RSBException
  {
    Method meth = null;

    // The key joins type, method and argument count, e.g. "math.add:2", so overloads with the same
    // arity share one cache entry.
    String key = function + "." + method + ":" + (args == null ? 0 : args.length);
    // The lock covers only the cache lookup and the store, not the registry search. Two threads
    // that both miss may each resolve the method, and the later put replaces the earlier.
    synchronized (lock)
    {
      if (cache.containsKey(key))
      {
        return (Method)cache.get(key);
      }
    }

    // retreive the type
    FormatterDescriptor fd = b.getRegistry().find(function, 1);

    if (fd == null || fd.type == null)
    {
      throw new RSBException("rsb:load_function", "The function type '" + function + "' could not be found.");
    }

    // convert to a method instance
    meth = fd.findMethod(method, args);

    if (meth == null)
    {
      throw new RSBException("rsb:load_function", "The function '" + method + "' could not be found.");
    }

    synchronized (lock)
    {
      cache.put(key, meth);
    }

    return meth;
  }

  /**
   * Returns null when no descriptor matches and throws when instantiation fails. For formatter
   * kinds it tries the kind's default package with the name lowercased, then as given, then the
   * bare name: type 2 "Upper" tries "rssbus.formatters.upper", "rssbus.formatters.Upper", then
   * "Upper". Other kinds try "rssbus." plus the alias-resolved key, then the key alone.
   */
  Object loadRaw(String target, int type, ContextBuilder b) throws RSBException
  {
    Object obj = null;

    ClassRegistry cr = b.getRegistry();

    // Only the non-formatter branch uses the alias; the formatter branch searches with the raw
    // target.
    String key = FormatterNames.resolveAlias(target);
    if (key == null)
      key = target;

    FormatterDescriptor fd = null;

    // fd is still null here, so the branch depends on type alone.
    if (fd == null && (type == 2 || type == 3 || type == 4))
    {
      // try the default package of the formatter type first
      String defaultContext = "";

      if (type == 2)
      {
        defaultContext = "rssbus.formatters.";
      }
      else if (type == 3)
      {
        defaultContext = "rssbus.itemformatters.";
      }
      else if (type == 4)
      {
        defaultContext = "rssbus.feedformatters.";
      }

      if (fd == null)
      {
        fd = cr.find(defaultContext + target.toLowerCase(), type);
      }
      if (fd == null)
      {
        fd = cr.find(defaultContext + target, type);
      }
      if (fd == null)
      {
        fd = cr.find(target, type);
      }
    }
    else
    {
      if (fd == null)
      {
        fd = cr.find("rssbus." + key, type);
      }
      if (fd == null)
      {
        fd = cr.find(key, type);
      }
    }

    // create an instance
    try
    {
      if (fd != null && fd.type != null)
      {
        obj = instantiate(fd.type);
      }
    }
    catch (Exception ex)
    {
      if (logger != null)
        logger.log("Error while instantiating operation/formatter object", ex);

      throw new RSBException("rsb:load_operation", "Unable to instantiate class " + target + ". " + ex.getMessage());
    }

    return obj;
  }
}
