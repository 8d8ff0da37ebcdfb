/*
 * Adapts a CGI invocation to the engine's AuthContext. Every request value is read from the
 * environment map given to the constructor, and every response is printed to the given stream. One
 * object serves as the context, the request and the response, so the two getters hand back the
 * object itself. Nothing is parsed or cached ahead of time: each getter reads the map again when
 * it is called.
 */
package NorvaNo;

import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The request of a web server that starts the engine as a CGI program: everything comes from the
 * CGI environment variables (REQUEST_METHOD, QUERY_STRING, HTTP_* headers, REMOTE_USER, ...), and
 * the response goes to standard output.
 */
class CgiAuthContext implements AuthContext, AuthContext.Request, AuthContext.Response
{
  private final Map<String, String> env;
  private final PrintStream out;

  CgiAuthContext(Map<String, String> env, PrintStream out)
  {
    this.env = env;
    this.out = out;
  }

  @Override
  public Request getRequest()
  {
    return this;
  }

  @Override
  public Response getResponse()
  {
    return this;
  }

  @Override
  public String getUserName()
  {
    return env.get("REMOTE_USER");
  }

  /** CGI passes no roles. */
  @Override
  public boolean isUserInRole(String role)
  {
    return false;
  }

  @Override
  public String getMethod()
  {
    return env.get("REQUEST_METHOD");
  }

  @Override
  public String getHeader(String name)
  {
    if (name == null) return null;
    // Maps a header name to its CGI variable. For example, "User-Agent" becomes HTTP_USER_AGENT,
    // while "Content-Type" and "Content-Length" are read from CONTENT_TYPE and CONTENT_LENGTH
    // without the prefix.
    String key = name.toUpperCase().replace('-', '_');
    if (key.equals("CONTENT_TYPE") || key.equals("CONTENT_LENGTH")) return env.get(key);
    return env.get("HTTP_" + key);
  }

  @Override
  public String getParameter(String name)
  {
    // The query string is scanned again on every call. The first pair whose decoded name matches
    // wins, and the result is null when no pair matches.
    String qs = getQueryString();
    for (String pair : qs.split("&"))
    {
      int eq = pair.indexOf('=');
      String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      // A name without '=' counts as present with an empty value, so in "a=1&b" the parameter b is
      // "".
      if (k.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
    }
    return null;
  }

  @Override
  public String getQueryString()
  {
    String qs = env.get("QUERY_STRING");
    return qs == null ? "" : qs;
  }

  @Override
  public String getRemoteAddr()
  {
    return env.get("REMOTE_ADDR");
  }

  @Override
  public String getRequestURI()
  {
    String uri = env.get("REQUEST_URI");
    if (uri != null)
    {
      // Cuts off the query, so "/app/run?x=1" gives "/app/run".
      int q = uri.indexOf('?');
      return q < 0 ? uri : uri.substring(0, q);
    }
    // Without REQUEST_URI, the path is rebuilt from SCRIPT_NAME followed by PATH_INFO, and a
    // missing variable counts as empty.
    String script = env.get("SCRIPT_NAME");
    String path = env.get("PATH_INFO");
    return (script == null ? "" : script) + (path == null ? "" : path);
  }

  @Override
  public String getContextPath()
  {
    String script = env.get("SCRIPT_NAME");
    return script == null ? "" : script;
  }

  @Override
  public void sendError(int status, String message)
  {
    // A CGI program sets the HTTP status through a Status header. The blank line written next ends
    // the headers, and the plain-text message becomes the body.
    out.print("Status: " + status + " " + message + "\r\n");
    out.print("Content-Type: text/plain\r\n\r\n");
    out.print(message);
    out.flush();
  }
}
