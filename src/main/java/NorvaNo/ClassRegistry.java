package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import rssbus.RSBException;
import rssbus.RSBFeedFormatter;
import rssbus.RSBFormatter;
import rssbus.RSBItemFormatter;

/**
 * Finds the classes the script engine loads by name: operations (kind 1), formatters (2), item
 * formatters (3), feed formatters (4) and compiled scripts (5).
 * <p>
 * Formatters are known by the name their info block gives them: the info title of a formatter
 * reads <code>[rss:attr | name(...)]</code>. The registry reads the titles of the formatter
 * classes beside it (the classes of this package whose names end with "Formatter") once, on
 * first use. Operations are known by their script names (see BuiltinOperations). Any other name
 * is taken as a class name and looked up through the type finder.
 */
public class ClassRegistry
{
  /**
   * These prefixes are stripped ignoring case, so "rssbus.formatters.toUpper" finds the same class
   * as "toUpper".
   */
  private static final String[] FORMATTER_PACKAGES = {
    "rssbus.formatters.", "rssbus.itemformatters.", "rssbus.feedformatters."
  };

  /**
   * Made lazily, under the class lock taken by getDefault.
   */
  private static ClassRegistry defaultRegistry;

  private final TypeFinder finder;
  /** Formatter classes by kind and lower-case name, as "2:toupper". */
  private Hashtable<String, Class> formatters;

  public ClassRegistry(TypeFinder finder)
  {
    this.finder = finder;
  }

  /** The registry of contexts that belong to no engine. */
  public static synchronized ClassRegistry getDefault()
  {
    if (defaultRegistry == null) defaultRegistry = new ClassRegistry(new JarTypeFinder(null, null));
    return defaultRegistry;
  }

  /** The class registered or found under the name for the kind, or null. */
  public FormatterDescriptor find(String name, int kind) throws RSBException
  {
    if (name == null || name.length() == 0) return null;
    if (kind == 2 || kind == 3 || kind == 4)
    {
      String shortName = name;
      for (String p : FORMATTER_PACKAGES)
      {
        // Each prefix is tried in turn; only a name that starts with one of them is shortened.
        if (shortName.regionMatches(true, 0, p, 0, p.length())) shortName = shortName.substring(p.length());
      }
      Class c = formatterTable().get(kind + ":" + shortName.toLowerCase());
      if (c != null) return new FormatterDescriptor(c);
      // An unknown bare name stops here. A prefixed name that is not in the table still goes to
      // the type finder under its full name.
      if (shortName.equals(name) && name.indexOf('.') < 0) return null;
    }
    if (kind == 1)
    {
      // Only a single-level "rssbus." prefix is dropped: "rssbus.foo" looks up "foo", while
      // "rssbus.a.b" is kept whole.
      String opName = name.regionMatches(true, 0, "rssbus.", 0, 7) && name.indexOf('.', 7) < 0 ? name.substring(7) : name;
      Class c = BuiltinOperations.classFor(opName);
      if (c != null) return new FormatterDescriptor(c);
    }
    // The type finder is asked only about dotted names, so a bare name unknown to the tables gives
    // null.
    if (finder == null || name.indexOf('.') < 0) return null;
    FormatterDescriptor fd = finder.findType(name, kind);
    if (fd == null || fd.type == null) return null;
    Class wanted = kindClass(kind);
    // A found class of the wrong kind is not returned. Kinds without a base class (1 and any
    // unknown kind) accept any type.
    if (wanted != null && !wanted.isAssignableFrom(fd.type)) return null;
    return fd;
  }

  private static Class kindClass(int kind)
  {
    switch (kind)
    {
      case 2: return RSBFormatter.class;
      case 3: return RSBItemFormatter.class;
      case 4: return RSBFeedFormatter.class;
      case 5: return CompiledScript.class;
      default: return null;
    }
  }

  /** The names of the formatters, read from their info titles on first use. */
  private synchronized Hashtable<String, Class> formatterTable()
  {
    // Built once. The method lock keeps two first callers from scanning at the same time, and a
    // scan that finds nothing leaves an empty table that is kept.
    if (formatters != null) return formatters;
    Hashtable<String, Class> table = new Hashtable<String, Class>();
    for (String className : formatterClassNames())
    {
      Class c;
      try
      {
        // Loaded without initializing, so a class that is skipped runs no static code.
        c = Class.forName(className, false, ClassRegistry.class.getClassLoader());
      }
      catch (ClassNotFoundException | LinkageError e)
      {
        continue;
      }
      if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) continue;
      try
      {
        if (RSBFormatter.class.isAssignableFrom(c))
        {
          // A formatter needs a no-argument constructor; the instance is made only to read its
          // info title.
          register(table, 2, nameOf(((RSBFormatter) c.getDeclaredConstructor().newInstance()).info()), c);
        }
        if (RSBItemFormatter.class.isAssignableFrom(c))
        {
          register(table, 3, nameOf(((RSBItemFormatter) c.getDeclaredConstructor().newInstance()).info()), c);
        }
        if (RSBFeedFormatter.class.isAssignableFrom(c))
        {
          // Feed formatters are named by their simple class name less "Formatter", for example
          // "RssFormatter" as "Rss". Every candidate name ends with that suffix, so the cut is
          // safe.
          String simple = c.getSimpleName();
          register(table, 4, simple.substring(0, simple.length() - "Formatter".length()), c);
        }
      }
      catch (Exception | LinkageError e)
      {
        // a formatter that cannot be made or describe itself cannot be found by name
      }
    }
    formatters = table;
    return formatters;
  }

  private static void register(Hashtable<String, Class> table, int kind, String name, Class c)
  {
    if (name == null || name.length() == 0) return;
    String key = kind + ":" + name.toLowerCase();
    // The first class registered under a name keeps it. Later duplicates are dropped, in the order
    // the directory or the jar lists them.
    if (!table.containsKey(key)) table.put(key, c);
  }

  /**
   * The formatter name in an info block: the word after the first '|' of a bracketed title, for
   * example "toupper" in <code>title='[rss:attr | toupper()]'</code>, or the function name of a
   * function title, for example "CONTAINS" in <code>title='CONTAINS(a, b)'</code>.
   */
  static String nameOf(String info)
  {
    if (info == null) return null;
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("title\\s*=").matcher(info);
    if (!m.find()) return null;
    int start = m.end();
    while (start < info.length() && (info.charAt(start) == '\'' || info.charAt(start) == '"' || info.charAt(start) == ' ')) start++;
    String call;
    if (start < info.length() && info.charAt(start) == '[')
    {
      int close = info.indexOf(']', start);
      if (close < 0) return null;
      String title = info.substring(start + 1, close);
      int bar = title.indexOf('|');
      if (bar < 0) return null;
      call = title.substring(bar + 1).trim();
    }
    else
    {
      call = info.substring(start);
      int open = call.indexOf('(');
      // open <= 0 rejects a title with no '(' and one that starts with '('.
      if (open <= 0) return null;
      call = call.substring(0, open + 1);
    }
    int end = 0;
    while (end < call.length() && (Character.isLetterOrDigit(call.charAt(end)) || call.charAt(end) == '_')) end++;
    return end == 0 ? null : call.substring(0, end);
  }

  /** The names of the classes of this package whose simple names end with "Formatter". */
  private static List<String> formatterClassNames()
  {
    List<String> names = new ArrayList<String>();
    String pkg = ClassRegistry.class.getPackage().getName();
    String dir = pkg.replace('.', '/');
    try
    {
      CodeSource cs = ClassRegistry.class.getProtectionDomain().getCodeSource();
      URL location = cs == null ? null : cs.getLocation();
      if (location == null) return names;
      File f = new File(location.toURI());
      if (f.isDirectory())
      {
        // Only the package's own directory is listed, not its subpackages.
        String[] files = new File(f, dir).list();
        if (files != null)
        {
          for (String file : files)
          {
            // Drops ".class" (6 characters) to form the class name.
            if (file.endsWith("Formatter.class")) names.add(pkg + "." + file.substring(0, file.length() - 6));
          }
        }
      }
      else
      {
        try (JarFile jar = new JarFile(f))
        {
          for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); )
          {
            String entry = e.nextElement().getName();
            // Only entries directly in the package directory are taken; a deeper path has another
            // '/' after the prefix.
            if (entry.startsWith(dir + "/") && entry.indexOf('/', dir.length() + 1) < 0 && entry.endsWith("Formatter.class"))
            {
              names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
            }
          }
        }
      }
    }
    catch (IOException | URISyntaxException | SecurityException | IllegalArgumentException e)
    {
      // without a readable class location no formatter is known by name
    }
    return names;
  }
}
