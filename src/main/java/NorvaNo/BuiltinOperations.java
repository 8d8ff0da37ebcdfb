package NorvaNo;

import java.util.Map;

import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * The operations a script can call by name: the table ConnectorFactory.operationClasses. Scripts
 * name an operation by its group and its name run together, the group in lower case: restadoGet
 * is GET of the group RESTADOOPS, and the table key is "RSSBUS.RESTADOOPS.GET"; csvv3opsCsvRead is
 * "RSSBUS.CSVV3OPS.CSVREAD", utiladoCloudOAuth "RSSBUS.UTILADOOPS.CLOUDOAUTH". A name with dots is
 * taken as a table key as it is.
 */
public class BuiltinOperations implements ReflectiveResolver
{
  public static BuiltinOperations create()
  {
    return new BuiltinOperations();
  }

  /** A new instance of the operation with that name, or null when the table has none. */
  @Override
  public Object lookupObject(String key) throws RSBException
  {
    Class c = classFor(key);
    if (c == null) return null;
    try
    {
      // Each lookup makes a fresh instance. A table class that is not an RSBOperation fails the
      // cast, which is reported as the load error below.
      return (RSBOperation) c.getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new RSBException("rsb:load_operation", "Unable to instantiate class " + c.getName() + " for the operation '" + key + "'. " + e.getMessage(), e);
    }
  }

  @Override
  public Class loadClass(String className) throws RSBException
  {
    try
    {
      // Initialises the class and uses this class's loader. A LinkageError, such as a failed
      // static initialiser, is reported as not found as well.
      return Class.forName(className, true, BuiltinOperations.class.getClassLoader());
    }
    catch (ClassNotFoundException | LinkageError e)
    {
      throw new RSBException("rsb:load_operation", "The class '" + className + "' could not be found.", e);
    }
  }

  /** The class of the operation with that name, or null when the table has none. */
  static Class classFor(String opName)
  {
    String key = keyOf(opName);
    if (key == null) return null;
    Class c = ConnectorFactory.operationClasses.get(key);
    if (c != null) return c;
    // Falls back to a case-insensitive scan for table keys not stored in upper case.
    for (Map.Entry<String, Class> e : ConnectorFactory.operationClasses.entrySet())
    {
      if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
    }
    return null;
  }

  /**
   * The table key of a script operation name: "RSSBUS." + the group (the lower-case start of the
   * name, upper case, with "OPS" added unless it ends so) + "." + the rest of the name upper case.
   * Null when the name has no group part.
   */
  static String keyOf(String opName)
  {
    if (opName == null) return null;
    String name = opName.trim();
    if (name.indexOf('.') >= 0) return name.toUpperCase();
    int split = 0;
    while (split < name.length() && !Character.isUpperCase(name.charAt(split))) split++;
    if (split == 0 || split == name.length()) return null;
    String group = name.substring(0, split).toUpperCase();
    // Groups that already end in ops keep it: "csvv3opsCsvRead" gives CSVV3OPS, not CSVV3OPSOPS.
    if (!group.endsWith("OPS")) group = group + "OPS";
    return "RSSBUS." + group + "." + name.substring(split).toUpperCase();
  }
}
