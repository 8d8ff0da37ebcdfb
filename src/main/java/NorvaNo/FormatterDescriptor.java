package NorvaNo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A class found by name for the script engine (an operation, a formatter, a function class,
 * a compiled script).
 */
public class FormatterDescriptor
{
  /** The class found. */
  public Class type;

  public FormatterDescriptor()
  {
  }

  public FormatterDescriptor(Class type)
  {
    this.type = type;
  }

  /**
   * The public method of the class with that name (case is ignored) that takes as many String
   * arguments as given, or null.
   */
  public Method findMethod(String method, String[] args)
  {
    if (type == null || method == null) return null;
    // Null args count as none, so only a method without parameters matches.
    int count = args == null ? 0 : args.length;
    for (Method m : type.getMethods())
    {
      // Methods with another parameter count or with non-String parameters are skipped. The first
      // match in getMethods order wins, and that order is not fixed.
      if (!m.getName().equalsIgnoreCase(method)) continue;
      Class[] params = m.getParameterTypes();
      if (params.length != count) continue;
      boolean strings = true;
      for (Class p : params)
      {
        if (p != String.class)
        {
          strings = false;
          break;
        }
      }
      if (strings && Modifier.isPublic(m.getModifiers())) return m;
    }
    return null;
  }
}
