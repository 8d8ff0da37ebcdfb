package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Helpers of the script engine for names and paths: attribute and formatter names, script paths
 * ("~" for the folder of the first script of a run, relative paths against the running script),
 * reading script files and class-path entries, and small text conversions.
 */
public final class FormatterNames
{
  private FormatterNames()
  {
  }

  // ------------------------------------------------------------------------------------------
  // Names

  /** Whether the text is null or empty. */
  public static boolean isEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  /** Whether the text is null, empty or only white space. */
  public static boolean isBlank(String s)
  {
    return s == null || s.trim().length() == 0;
  }

  /** Whether both texts are null, or equal without regard to case. */
  public static boolean sameValue(String a, String b)
  {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /**
   * Whether the name matches the pattern, without regard to case: '*' stands for any run of
   * characters and '?' for any one character.
   */
  public static boolean matches(String name, String pattern)
  {
    if (name == null || pattern == null) return false;
    return glob(name.toLowerCase(), 0, pattern.toLowerCase(), 0);
  }

  private static boolean glob(String s, int si, String p, int pi)
  {
    while (pi < p.length())
    {
      char c = p.charAt(pi);
      if (c == '*')
      {
        // Each star tries every run length, from empty up to the rest of the name. So "a*c"
        // matches "ac" and "abbc", and k may equal the length.
        for (int k = si; k <= s.length(); k++)
        {
          if (glob(s, k, p, pi + 1)) return true;
        }
        return false;
      }
      // Once the name is used up, only a star can still match, and only an empty run.
      if (si >= s.length() || (c != '?' && c != s.charAt(si))) return false;
      si++;
      pi++;
    }
    // The pattern is used up, so the name matches only if it is used up too. Pattern "a" does not
    // match "ab".
    return si == s.length();
  }

  /**
   * The name under which an attribute is stored: the name without a value position ("tags#2" and
   * "tags#" are stored as "tags").
   */
  public static String toKey(String name)
  {
    if (name == null) return null;
    int hash = name.lastIndexOf('#');
    // With no '#', or a '#' at the start, the name stays as it is, so "#2" stays "#2".
    if (hash <= 0) return name;
    for (int i = hash + 1; i < name.length(); i++)
    {
      if (!Character.isDigit(name.charAt(i))) return name;
    }
    // Only digits or nothing may follow the '#'. "tags#2" and "tags#" give "tags", while "tags#x"
    // stays as it is.
    return name.substring(0, hash);
  }

  /**
   * The name when it may name an attribute (letters, digits and _ : @ # - . only, not empty),
   * else null.
   */
  public static String validateColumnName(String name)
  {
    if (isEmpty(name)) return null;
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      // Letters and digits are Unicode ones, not only ASCII.
      if (!Character.isLetterOrDigit(c) && "_:@#-.".indexOf(c) < 0) return null;
    }
    return name;
  }

  /**
   * The parts of an attribute name ("rss:title" gives namespace rss and name title), or null when
   * the text cannot name an attribute (see validateColumnName).
   */
  public static AttributeName getColumnInfo(String name)
  {
    if (validateColumnName(name) == null) return null;
    int colon = name.indexOf(':');
    if (colon < 0) return new AttributeName(null, name);
    // A name that ends in ':' has no local part and is refused. A leading ':' gives no namespace,
    // so ":title" gives the name title.
    if (colon == name.length() - 1) return null;
    return new AttributeName(colon == 0 ? null : name.substring(0, colon), name.substring(colon + 1));
  }

  /** Whether the host set the named flag for the run (ContextOptions.flags), without regard to case. */
  public static boolean getFlag(String name, ContextOptions options)
  {
    if (name == null || options == null || options.flags == null) return false;
    for (Object f : options.flags)
    {
      // Flags are compared by their String.valueOf text, so any object counts.
      if (name.equalsIgnoreCase(String.valueOf(f))) return true;
    }
    return false;
  }

  /**
   * The name an alias in a script stands for: an operation or formatter name written with a
   * script prefix ("api:", "rsb:", "arc:") stands for the name without it. Null when the name is
   * no alias.
   */
  public static String resolveAlias(String name)
  {
    if (name == null) return null;
    for (String p : new String[] { "api:", "rsb:", "arc:" })
    {
      // Case is ignored, so "RSB:set" gives "set".
      if (name.regionMatches(true, 0, p, 0, p.length())) return name.substring(p.length());
    }
    return null;
  }

  /** The file name of the path without its extension ("c:/s/people.rsd" gives "people"). */
  public static String nameOf(String path)
  {
    if (path == null) return null;
    String n = new File(path).getName();
    int dot = n.lastIndexOf('.');
    // dot > 0 keeps a name that starts with a dot whole, so ".profile" stays ".profile".
    return dot > 0 ? n.substring(0, dot) : n;
  }

  /** The name of the feed formatter that writes the format ("xml" when none is given). */
  public static String getFormatterName(String format)
  {
    // Other formats are trimmed and lower-cased, so " JSON " gives "json".
    return isBlank(format) ? "xml" : format.trim().toLowerCase();
  }

  /**
   * The base URL of the request being served, for links in the output. The driver serves no
   * requests, so links are relative and the base is empty.
   */
  public static String getBaseUrl()
  {
    return "";
  }

  /** The protocols of a comma separated list, trimmed, empty entries left out. */
  public static String[] parseProtocols(String list)
  {
    List<String> result = new ArrayList<String>();
    if (list != null)
    {
      for (String p : list.split(","))
      {
        if (p.trim().length() > 0) result.add(p.trim());
      }
    }
    return result.toArray(new String[0]);
  }

  /** The parts of the list between the separators, trimmed, empty parts left out. */
  public static Vector split(String list, String separators)
  {
    Vector result = new Vector();
    if (list == null) return result;
    // Each character of separators is a separator on its own. Runs of them give no empty parts.
    java.util.StringTokenizer st = new java.util.StringTokenizer(list, separators);
    while (st.hasMoreTokens())
    {
      String t = st.nextToken().trim();
      if (t.length() > 0) result.add(t);
    }
    return result;
  }

  /** The number in the text, or 0 when it holds none. */
  public static int parseInt(String s)
  {
    try
    {
      // Spaces around the number are allowed. Null, text that is not a number, and a number out of
      // int range all give 0.
      return s == null ? 0 : Integer.parseInt(s.trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  // ------------------------------------------------------------------------------------------
  // Text

  /** Decodes base64 text to a UTF-8 string. */
  public static String decodeBase64(String s) throws RSBException
  {
    try
    {
      // The MIME decoder skips line breaks and other characters outside the base64 alphabet. Null
      // is read as empty and gives an empty string.
      return new String(Base64.getMimeDecoder().decode(s == null ? "" : s.trim()), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      throw new RSBException("rsb:base64", "The value is not valid base64 text.", e);
    }
  }

  /** The text with the XML special characters written as entities. */
  public static String escape(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        // Both kinds of quote are escaped, so the result also fits in an attribute value of either
        // quote.
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** The text in Unicode normal form C (composed characters), as written out; null stays null. */
  public static String normalize(String s)
  {
    return s == null ? null : java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC);
  }

  /** The text with each of the characters (and the escape character itself) preceded by escape. */
  public static String escapeChars(String s, char[] chars, char escape)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // The escape character itself is always escaped, so the text can be read back. "a\b" with
      // escape '\' and no other chars gives "a\\b".
      boolean special = c == escape;
      for (char x : chars) special |= c == x;
      if (special) sb.append(escape);
      sb.append(c);
    }
    return sb.toString();
  }

  // ------------------------------------------------------------------------------------------
  // Paths

  /** The path with '/' separators, without "." steps and doubled separators. */
  public static String normalizePath(String path)
  {
    if (path == null) return "";
    String p = path.replace('\\', '/');
    // A leading "//" marks a UNC path. It is kept while doubled separators after it are folded.
    boolean unc = p.startsWith("//");
    while (p.indexOf("/./") >= 0) p = p.replace("/./", "/");
    // Only a leading "./" is dropped. ".." steps stay as they are.
    if (p.startsWith("./")) p = p.substring(2);
    String rest = unc ? p.substring(2) : p;
    while (rest.indexOf("//") >= 0) rest = rest.replace("//", "/");
    return unc ? "//" + rest : rest;
  }

  /** The two paths joined ("a" and "b.jar" give "a/b.jar"); an absolute second path stands alone. */
  public static String join(String base, String file)
  {
    // A null or empty base, or an absolute file, gives the file as it is.
    if (isEmpty(base) || file == null || new File(file).isAbsolute()) return file;
    return new File(base, file).getPath();
  }

  /** The folder of the path, or null when it has none. */
  public static String getParentPath(String path)
  {
    return path == null ? null : new File(path).getParent();
  }

  /** The absolute form of the path. */
  public static String getFullPath(String path)
  {
    return path == null ? null : new File(path).getAbsolutePath();
  }

  /**
   * Turns a script path into a file system path: "~" stands for the folder of the first script of
   * the run; a relative path is relative to the folder of the running script; an absolute path
   * stays as it is.
   */
  public static String mapPath(ContextBuilder context, String path)
  {
    if (path == null) return null;
    if (path.startsWith("~"))
    {
      String root = context == null ? null : context.getRootDirectory();
      String rest = path.substring(1);
      while (rest.startsWith("/") || rest.startsWith("\\")) rest = rest.substring(1);
      // With no root, the rest is left relative.
      return root == null ? rest : new File(root, rest).getPath();
    }
    // Text with "://" after the first character is taken as a URL and left as it is.
    if (new File(path).isAbsolute() || path.indexOf("://") > 0) return path;
    String dir = context == null ? null : context.getScriptDirectory();
    return dir == null ? path : new File(dir, path).getPath();
  }

  /** The path of a script file the running script names (see mapPath). */
  public static String resolvePath(ContextBuilder context, String path)
  {
    return mapPath(context, path);
  }

  /**
   * Resolves the path against the base: a folder, or a script file whose folder is meant. Paths
   * with "~" and absolute paths resolve as mapPath resolves them.
   */
  public static String resolvePath(ContextBuilder context, String base, String path)
  {
    if (path == null) return null;
    if (path.startsWith("~") || new File(path).isAbsolute() || path.indexOf("://") > 0) return mapPath(context, path);
    if (isEmpty(base)) return mapPath(context, path);
    File b = new File(base);
    // A base that is a folder, or ends with a separator, is used itself. Any other base is taken
    // as a file, and its folder is used even if the file does not exist.
    File dir = b.isDirectory() || base.endsWith("/") || base.endsWith("\\") ? b : b.getParentFile();
    // A bare file name as base has no folder, so the path is left as given.
    return dir == null ? path : new File(dir, path).getPath();
  }

  /** The folder and the full path of a script path (see mapPath). */
  public static PathPair resolve(ContextBuilder context, String path)
  {
    File f = new File(mapPath(context, path)).getAbsoluteFile();
    return new PathPair(f.getParent(), f.getPath());
  }

  /** The script the engine keeps for the full path, or null. */
  public static CompiledScript findCachedScript(ContextBuilder context, String path, String scriptContext)
  {
    if (context == null || context.runtime == null) return null;
    // The key is the absolute path, the same form findScript caches under.
    return context.runtime.getCachedScript(new File(path).getAbsolutePath());
  }

  /**
   * Reads the script file at path (resolved against the base) and keeps it in the engine. Null
   * when there is no such file.
   */
  public static CompiledScript findScript(ContextBuilder context, String path, String base, String name)
      throws RSBException
  {
    String full = resolvePath(context, base, path);
    if (full == null || !new File(full).isFile()) return null;
    String abs = new File(full).getAbsolutePath();
    FileScript fs = new FileScript(abs);
    // prepare runs before fs.cacheable is read.
    fs.prepare();
    // The script is kept only when fs.cacheable is set, and there is a runtime to keep it in.
    if (context != null && context.runtime != null && fs.cacheable) context.runtime.cacheScript(abs, fs);
    return fs;
  }

  /** The text of a file (UTF-8). */
  public static String readFile(RSBContext context, String path) throws RSBException
  {
    try
    {
      return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
    catch (IOException | RuntimeException e)
    {
      throw new RSBException("rsb:file", "The file " + path + " could not be read: " + e.getMessage(), e);
    }
  }

  /** The text (UTF-8) of an entry of the jars on the class path, for example "scripts/x.rsd". */
  public static String readJarEntry(String entry) throws RSBException
  {
    // Class loader names use '/' and no leading '/', so "\scripts\x.rsd" gives "scripts/x.rsd".
    String name = entry == null ? "" : entry.replace('\\', '/');
    while (name.startsWith("/")) name = name.substring(1);
    InputStream in = FormatterNames.class.getClassLoader().getResourceAsStream(name);
    if (in == null) throw new RSBException("rsb:file", "The jar entry " + entry + " could not be found.");
    // The stream is closed even when reading fails.
    try (InputStream s = in)
    {
      return new String(s.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new RSBException("rsb:file", "The jar entry " + entry + " could not be read: " + e.getMessage(), e);
    }
  }

  /**
   * The prefix of the keys that script output is cached under (rsb:cache key="..."): the name of
   * the web server the engine runs under (SERVER_NAME), or "rsb" when it runs under none.
   */
  public static String getKeyPrefix()
  {
    ServerEnvironment env = ConfigProvider.getEnvironment();
    String name = env == null ? null : env.getSettings().get("SERVER_NAME");
    // A blank server name counts as none.
    return isBlank(name) ? "rsb" : name;
  }

  /**
   * Records that the cached file (a path as the script gives it) was served now: its last access
   * time is set, its last modified time, by which the cache ages, stays.
   */
  public static void touch(ContextBuilder context, String path)
  {
    try
    {
      Files.setAttribute(new File(mapPath(context, path)).toPath(), "lastAccessTime",
          java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis()));
    }
    catch (IOException | RuntimeException e)
    {
      ErrorLogger.log(e);
    }
  }
}
