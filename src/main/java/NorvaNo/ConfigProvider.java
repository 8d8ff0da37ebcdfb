package NorvaNo;

import java.util.Map;

/**
 * The host the engine runs in. A web server that starts the engine as a program passes its
 * environment (CGI variables, SERVER_SOFTWARE among them); a JDBC client passes none, and then
 * the engine runs without a host.
 */
public final class ConfigProvider
{
  private ConfigProvider()
  {
  }

  /** The environment of the web server the engine runs under, or null when it runs under none. */
  public static ServerEnvironment getEnvironment()
  {
    Map<String, String> env = System.getenv();
    // Only SERVER_SOFTWARE decides. Without it no environment is made, even when other CGI
    // variables are set.
    if (env.get("SERVER_SOFTWARE") == null) return null;
    return new ServerEnvironment(env);
  }

  /**
   * The request being served, when a web server runs the engine as a CGI program (REQUEST_METHOD
   * is set); null otherwise.
   */
  public static AuthContext currentAuthContext()
  {
    Map<String, String> env = System.getenv();
    if (env.get("REQUEST_METHOD") == null) return null;
    // The response goes to standard output, which is where a CGI program sends its answer to the
    // server.
    return new CgiAuthContext(env, System.out);
  }
}
