package NorvaNo;

/**
 * Settings of a script context that come from the host it runs in: the endpoint and proxy of a
 * served request, the feed formatter, credentials and output conversion.
 */
public class ContextSettings implements Cloneable
{
  /** Pushed items are converted to plain named items (AttributeMap.convert) before they leave. */
  public boolean convertOutput = false;
  public String endpoint;
  public String proxyServer;
  public String proxyPort;
  public String proxyUser;
  public String proxyPassword;
  public String proxySsl;
  public String proxyAuthScheme;
  public String proxyAuto;
  public String[] sslEnabledProtocols;
  public String configString;
  public String serialNumber;
  /** The folder the driver runs from ([_about.approot]): the folder of its jar or class files. */
  public String appRoot = codeFolder(false);
  /** The folder of the driver's code ([_about.appbin]): its jar file or classes folder. */
  public String appBin = codeFolder(true);
  /** The name of the feed formatter the output is written with. */
  public String formatterName;
  /** The auth token of the request, when the host passed one. */
  public String authToken;
  /** The root folder that script paths of the host are relative to. */
  public String rootPath;
  /**
   * The script a restrict directive asks whether a user may run a script (user, roles, method,
   * script path in; allow out), when the host names one.
   */
  public String authorizationScript;
  /**
   * The script a restrict directive asks to authenticate a user, password or auth token (allow
   * and the user name out), when the host names one.
   */
  public String authenticationScript;
  /** The credentials of the request user, when the host passed them. */
  public Object credentials;
  /** The name of the JSONP callback the JSONP writer wraps the output in, when the host passed one. */
  public String callback;

  /** A copy with the same values. */
  public ContextSettings copy()
  {
    try
    {
      // super.clone copies every field shallowly. sslEnabledProtocols is the only array, so it
      // alone is cloned, and changing a copy's protocol list leaves this one unchanged.
      // credentials stays shared.
      ContextSettings c = (ContextSettings) super.clone();
      c.sslEnabledProtocols = sslEnabledProtocols == null ? null : sslEnabledProtocols.clone();
      return c;
    }
    catch (CloneNotSupportedException e)
    {
      // This cannot happen, since the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  /** The location of the driver's code (itself, or with parent the folder holding it), or null. */
  private static String codeFolder(boolean itself)
  {
    try
    {
      java.security.CodeSource source = ContextSettings.class.getProtectionDomain().getCodeSource();
      // Without a code source or location, both folders are null.
      if (source == null || source.getLocation() == null) return null;
      // toURI decodes escapes such as %20, so the path holds the real folder name; a location that
      // is not a file URI throws and gives null.
      java.io.File f = new java.io.File(source.getLocation().toURI());
      // For a jar, this is the jar file itself or the folder it lies in. A file with no parent is
      // returned as it is.
      java.io.File folder = itself || f.getParentFile() == null ? f : f.getParentFile();
      return folder.getPath();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
