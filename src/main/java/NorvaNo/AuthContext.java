package NorvaNo;

/**
 * The web request the engine serves, when it runs under a web server: the request, the
 * response, and the user the server authenticated.
 */
public interface AuthContext
{
  /**
   * The request being served.
   */
  Request getRequest();

  /**
   * The response that answers the request.
   */
  Response getResponse();

  /** The user the server authenticated, or null. */
  String getUserName();

  /** Whether the server puts the user in the role. */
  boolean isUserInRole(String role);

  /** The request as the server passed it. */
  interface Request
  {
    String getMethod();

    /** The value of the request header, or null. */
    String getHeader(String name);

    /** The value of the query string parameter, or null. */
    String getParameter(String name);

    /** The query string ("" when there is none). */
    String getQueryString();

    /**
     * The client address as the server reports it.
     */
    String getRemoteAddr();

    /**
     * The request path, of which getContextPath is the leading part.
     */
    String getRequestURI();

    /** The part of the request URI that leads to the engine. */
    String getContextPath();
  }

  /** The response to the request. */
  interface Response
  {
    /** Answers the request with an error status. */
    void sendError(int status, String message);
  }
}
