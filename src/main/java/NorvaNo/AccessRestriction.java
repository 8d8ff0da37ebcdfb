/*
 * Enforces access rules declared by a restrict element in a script, or built directly from user
 * and role lists. isAllowed decides by checking, in order, the HTTP method, allowed users, roles
 * and auth tokens, then falls back to the configured authorization and authentication feeds run in
 * a derived context. With child statements the rule acts as a guarded block: authorize runs the
 * children when allowed and an attached else branch otherwise. Without children it must sit at the
 * top of the script, and a denial writes a WWW-Authenticate challenge and sends 401 or 403. The
 * last feed row's message and code stay readable afterwards.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class AccessRestriction
  implements ScriptHandler, Directive
{
  private ConditionNode element;
  /**
   * ruleId is resolved from the element against these names and starts every ConditionException
   * message raised while parsing.
   */
  static final ExistsOperators RESTRICT_TAG = new ExistsOperators("restrict", "rsb:restrict", "api:restrict", "arc:restrict");
  /**
   * Else branch registered by attachHandler; authorize hands control to it when a rule with
   * children denies access.
   */
  private Directive delegate;
  private String ruleId = null;
  private ConditionValue roleRule = null;
  private ConditionValue userRule = null;
  private ConditionValue authTokenRule = null;
  private ConditionValue authSchemeRule = null;
  private ConditionValue methodRule = null;
  /**
   * False only when the visibility attribute is local, in any case.
   */
  public boolean visible = true;
  /**
   * 1 when the element has child statements, else 0. It decides between guarded-block mode in
   * authorize and top-of-script mode with HTTP challenges in isAllowed.
   */
  public int hasChildRules = 0;
  /**
   * Message and code from the first row of the most recent feed call in isAllowed; each feed
   * consulted overwrites both.
   */
  private String feedReason = "";
  private String feedDetail = "";
  /**
   * Script path reported to the feeds, made relative to the root path in isAllowed;
   * setResourcePath can replace it.
   */
  private String resourcePath = null;
  
  /**
   * Reads each attribute into a rule that is evaluated per request. Any attribute outside the
   * known set throws, so a misspelled name fails when the script is parsed rather than being
   * ignored.
   */
  public AccessRestriction(ConditionNode parent)
    throws ConditionException
  {
    this.element = parent;
    this.ruleId = RESTRICT_TAG.resolveName(parent);
    this.resourcePath = this.element.script.path;
    this.delegate = null;
    Vector conditions = this.element.getChildren();
    if ((conditions != null) && (conditions.size() > 0)) {
      this.hasChildRules = 1;
    }
    // A childless rule guards the whole script, so it is only accepted when its parent's directive
    // is the OperationCall; validateStatementList runs on the parent first.
    if (this.hasChildRules == 0)
    {
      ScriptConfig.validateStatementList(parent.getParent());
      if (!(parent.getParent().directive instanceof OperationCall)) {
        throw new ConditionException(getRuleId(), getRuleId() + " can only appear at the top of the script.", parent);
      }
    }
    int attributeCount = 0;
    for (Enumeration attrEnum = this.element.attributes.elements(); attrEnum.hasMoreElements();)
    {
      XmlAttribute attrib = (XmlAttribute)attrEnum.nextElement();
      String aName = attrib.getName();
      String aVal = attrib.getValue();
      // Prefix match: any attribute whose name starts with user in any case, such as users, sets
      // the user rule, and a later one replaces an earlier one.
      if (aName.toLowerCase().startsWith("user")) {
        this.userRule = new ConditionValue(aVal, this.element);
      } else if (aName.equalsIgnoreCase("role")) {
        this.roleRule = new ConditionValue(aVal, this.element);
      } else if (aName.equalsIgnoreCase("authtoken")) {
        this.authTokenRule = new ConditionValue(aVal, this.element);
      } else if (aName.equalsIgnoreCase("visibility")) {
        // Example: visibility="LOCAL" makes visible false; any other value, including an empty
        // one, leaves it true.
        this.visible = (!aVal.equalsIgnoreCase("local"));
      } else if (aName.equalsIgnoreCase("authscheme")) {
        this.authSchemeRule = new ConditionValue(aVal, this.element);
      } else if (aName.equalsIgnoreCase("method")) {
        this.methodRule = new ConditionValue(aVal, this.element);
      } else {
        throw new ConditionException(getRuleId(), "Unknown attribute " + aName + ".", parent);
      }
      attributeCount++;
    }
  }
  
  /**
   * Builds a rule without an element; empty user or role strings leave those rules null.
   * hasChildRules stays 0, so authorize does nothing for this instance and a denial in isAllowed
   * can send an HTTP challenge.
   */
  public AccessRestriction(String allowUser, String allowRole, String resourcePath)
    throws ConditionException
  {
    if (!FormatterNames.isEmpty(allowUser)) {
      this.userRule = new ConditionValue(allowUser, null);
    }
    if (!FormatterNames.isEmpty(allowRole)) {
      this.roleRule = new ConditionValue(allowRole, null);
    }
    this.resourcePath = resourcePath;
  }
  
  /**
   * Does nothing for a childless rule. For a block rule isAllowed runs first, so its side effects
   * (stored user name, feed reason and detail) happen before any child is authorized.
   */
  @Override
  public void authorize(ContextBuilder ctx)
    throws RSBException
  {
    if (this.hasChildRules == 1)
    {
      if (isAllowed(ctx))
      {
        Vector conditions = this.element.getChildren();
        Enumeration condEnum = conditions.elements();
        while (condEnum.hasMoreElements())
        {
          // Children without a directive are skipped.
          Directive d = (Directive)((ConditionNode)condEnum.nextElement()).directive;
          if (d != null) {
            d.authorize(ctx);
          }
        }
      }
      else
      {
        // Denied with no else branch attached means the children are simply not authorized.
        if (this.delegate != null) {
          this.delegate.authorize(ctx);
        }
      }
    }
  }
  
  /**
   * Checks run local lists first, then the feed scripts only while still denied. Besides the
   * result it may store the user name in the context, update feedReason and feedDetail, and for a
   * childless rule send an HTTP error.
   */
  public boolean isAllowed(ContextBuilder ctx)
    throws RSBException
  {
    boolean allow = false;
    // With no current auth context the method comes from the input attribute data:httpmethod, and
    // user stays null, so the user and role lists cannot match.
    AuthContext sc = ConfigProvider.currentAuthContext();
    String httpMethod;
    if (sc == null) {
      httpMethod = ctx.getInput().getAttr("data:httpmethod");
    } else {
      httpMethod = sc.getRequest().getMethod();
    }
    String allowMethods = this.methodRule == null ? null : this.methodRule.evaluate(ctx);
    // Method filter: the evaluated list must contain the request method (case-insensitive) or *.
    // Otherwise the request is denied at once, before users are looked at and without a challenge;
    // a list of GET and POST rejects PUT.
    if (allowMethods != null)
    {
      boolean allowMethod = false;
      String[] allowedMethods = StringUtil.split(allowMethods, true, new char[0], true, true);
      if ((allowedMethods != null) && (allowedMethods.length > 0)) {
        for (int i = 0; (!allowMethod) && (i < allowedMethods.length); i++) {
          allowMethod = (StringUtil.equalsExact("*", allowedMethods[i])) || (StringUtil.equalsIgnoreCase(httpMethod, allowedMethods[i]));
        }
      }
      if (!allowMethod) {
        return false;
      }
    }
    String allowUsers = this.userRule == null ? null : this.userRule.evaluate(ctx);
    String allowRoles = this.roleRule == null ? null : this.roleRule.evaluate(ctx);
    String[] roleArray = splitWithEscapes(allowRoles);
    // Tokens are later compared by exact, case-sensitive equality.
    String[] allowedTokens = this.authTokenRule == null ? null : StringUtil.split(this.authTokenRule.evaluate(ctx), true, new char[0], true, true);
    String user = null;
    String at = null;
    boolean at_in_url = false;
    if (sc != null)
    {
      user = sc.getUserName();
      // Token sources in order of precedence: three auth-token headers, the @-prefixed request
      // parameter, an @ segment in the URL path, and finally ctx.settings.authToken. at_in_url
      // records whether the token came from the URL so the authentication feed is told.
      at = sc.getRequest().getHeader(AuthKeys.CDATA_AUTH_TOKEN_KEY);
      if (at == null) {
        at = sc.getRequest().getHeader(AuthKeys.RSSBUS_AUTH_TOKEN_KEY);
      }
      if (at == null) {
        at = sc.getRequest().getHeader(AuthKeys.ARCESB_AUTH_TOKEN_KEY);
      }
      if (at == null)
      {
        at = sc.getRequest().getParameter("@" + AuthKeys.AUTH_TOKEN_KEY);
        // at_in_url follows the raw query string, whether or not the parameter yielded a value.
        at_in_url = sc.getRequest().getQueryString().indexOf("@" + AuthKeys.AUTH_TOKEN_KEY) >= 0;
      }
      if (at == null)
      {
        at = extractAtUser(sc);
        if (at != null) {
          at_in_url = true;
        }
      }
    }
    if (at == null) {
      at = ctx.settings.authToken;
    }
    if ((allowUsers != null) && (!FormatterNames.isEmpty(user))) {
      allow = StringUtil.matchesAny(user, splitWithEscapes(allowUsers));
    }
    // user is only set from sc above, so a non-empty user here implies sc is non-null for
    // isUserInRole.
    if ((roleArray != null) && (!allow) && (!FormatterNames.isEmpty(user))) {
      for (int i = 0; i < roleArray.length; i++) {
        if (sc.isUserInRole(roleArray[i]))
        {
          allow = true;
          break;
        }
      }
    }
    if ((allowedTokens != null) && (!allow) && (!FormatterNames.isEmpty(at))) {
      for (int i = 0; i < allowedTokens.length; i++) {
        if (at.equals(allowedTokens[i]))
        {
          allow = true;
          break;
        }
      }
    }
    if (!allow)
    {
      // Ask the configured authorization and authentication feeds, in a copy of the request context
      ContextBuilder dpctx = ctx.derive(ctx.getOutputNode(), ctx.runtime, ctx.scope);
      // The derived context's settings come from FeatureFlags.copy, with credentials set to null,
      // before the feeds run in it.
      dpctx.settings = FeatureFlags.copy(ctx.settings);
      dpctx.settings.credentials = null;
      RSBContext fc = new RSBContextImpl(dpctx);
      String rs = FormatterNames.normalizePath(this.resourcePath);
      String ds = FormatterNames.normalizePath(ctx.settings.rootPath);
      // Example: after normalization, a resource path /app/api/orders.rsb with root /app/ loses
      // the first five characters and is sent as api/orders.rsb.
      if ((rs.indexOf(ds) != -1) && (ds.length() < rs.length())) {
        rs = rs.substring(ds.length());
      }
      // First authorization pass, for a user already identified by the web server, flagged with
      // IS_WEB_SERVER_USER true. Only the first result row counts, and only an allow value of true
      // in any case grants.
      if ((!StringUtil.isNullOrEmpty(ctx.settings.authorizationScript)) && (!StringUtil.isNullOrEmpty(user)))
      {
        RSBItem queryItem = fc.createItem();
        queryItem.setAttr(AuthKeys.USER_KEY, user);
        queryItem.setAttr(AuthKeys.ROLES_KEY, "");
        if (sc != null)
        {
          queryItem.setAttr(AuthKeys.METHOD_KEY, httpMethod);
          queryItem.setAttr(AuthKeys.IP_ADDRESS_KEY, sc.getRequest().getRemoteAddr());
        }
        else
        {
          queryItem.setAttr(AuthKeys.METHOD_KEY, httpMethod);
        }
        queryItem.setAttr(AuthKeys.SCRIPT_KEY, rs);
        queryItem.setAttr(AuthKeys.AUTH_TOKEN_KEY, at);
        queryItem.setAttr(AuthKeys.ALLOWED_USERS_KEY, allowUsers);
        queryItem.setAttr(AuthKeys.ALLOWED_ROLES_KEY, allowRoles);
        queryItem.setAttr(AuthKeys.IS_WEB_SERVER_USER_KEY, "true");
        
        RSBItem[] result = fc.getFeed(ctx.settings.authorizationScript, queryItem, fc.getMetaItem());
        if ((result != null) && (result.length > 0))
        {
          RSBItem row = result[0];
          String alw = row.getAttr(AuthKeys.ALLOW_KEY);
          this.feedReason = row.getAttr(AuthKeys.ERROR_MESSAGE_KEY);
          this.feedDetail = row.getAttr(AuthKeys.ERROR_CODE_KEY);
          if ((alw != null) && (alw.equalsIgnoreCase("true"))) {
            allow = true;
          }
        }
        // A denied web-server user is dropped, so the steps below derive identity from the
        // Authorization header or token instead; a later denial without a new user then answers
        // 401 rather than 403.
        if (!allow) {
          user = null;
        }
      }
      if (!allow)
      {
        String password = "";
        String authUser = user;
        String authMethod = "";
        if (sc != null)
        {
          // Credentials are only parsed when an auth context exists; the header is read from the
          // _httpheaders item of ctx.
          AttributeMap httpReqHeaders = ctx.getItem("_httpheaders");
          String authroizationHeader = httpReqHeaders.getAttr("Authorization");
          if ((authroizationHeader != null) && (authroizationHeader.length() > 0))
          {
            // Example: a Basic value that decodes to alice:pw splits at the first colon into user
            // alice and password pw, and a decoded value without a colon becomes the user with an
            // empty password. Bearer sends an empty user and the token as password; other schemes
            // keep the current user and an empty password.
            String[] parts = authroizationHeader.split(" ");
            if (parts.length > 1)
            {
              authMethod = parts[0];
              String authenticationString = parts[1];
              if (authMethod.toLowerCase().equals("basic"))
              {
                authUser = FormatterNames.decodeBase64(authenticationString);
                int colon = authUser.indexOf(':');
                if (colon >= 0)
                {
                  password = authUser.substring(colon + 1);
                  authUser = authUser.substring(0, colon);
                }
              }
              else if (authMethod.toLowerCase().equals("bearer"))
              {
                authUser = "";
                password = authenticationString;
              }
            }
          }
        }
        // Authentication feed: runs when a script is set and there is a user or token to check. It
        // receives the parsed credentials, the token and whether the token came from the URL.
        if ((!StringUtil.isNullOrEmpty(ctx.settings.authenticationScript)) && ((!FormatterNames.isEmpty(authUser)) || (!FormatterNames.isEmpty(at))))
        {
          RSBItem queryItem = fc.createItem();
          queryItem.setAttr(AuthKeys.USER_KEY, authUser);
          queryItem.setAttr(AuthKeys.PASSWORD_KEY, password);
          queryItem.setAttr(AuthKeys.AUTH_METHOD_KEY, authMethod);
          queryItem.setAttr(AuthKeys.AUTH_TOKEN_KEY, at);
          queryItem.setAttr(AuthKeys.AUTH_TOKEN_FROM_URL_KEY, "" + at_in_url);
          
          RSBItem[] result = fc.getFeed(ctx.settings.authenticationScript, queryItem, fc.getMetaItem());
          if ((result != null) && (result.length > 0))
          {
            RSBItem row = result[0];
            String alw = row.getAttr(AuthKeys.ALLOW_KEY);
            this.feedReason = row.getAttr(AuthKeys.ERROR_MESSAGE_KEY);
            this.feedDetail = row.getAttr(AuthKeys.ERROR_CODE_KEY);
            if ((alw != null) && (alw.equalsIgnoreCase("true")))
            {
              // On success the user becomes the feed row's user unless it matches the auth-context
              // name by sameValue. The allowed-users list is then rechecked, so a successful login
              // alone does not grant access when allowUsers is null or excludes the user.
              if (sc != null) {
                user = sc.getUserName();
              }
              if (FormatterNames.isEmpty(user))
              {
                user = row.getAttr(AuthKeys.USER_KEY);
              }
              else
              {
                if (!FormatterNames.sameValue(user, row.getAttr(AuthKeys.USER_KEY))) {
                  user = row.getAttr(AuthKeys.USER_KEY);
                }
              }
              if ((allowUsers != null) && (!FormatterNames.isEmpty(user))) {
                allow = StringUtil.matchesAny(user, splitWithEscapes(allowUsers));
              }
            }
          }
        }
        // Second authorization pass for the user established above, flagged IS_WEB_SERVER_USER
        // false and sent without the token. It runs even when the user list already granted
        // access, and can only turn a denial into a grant.
        if ((!StringUtil.isNullOrEmpty(ctx.settings.authorizationScript)) && ((!FormatterNames.isEmpty(user)) || (!FormatterNames.isEmpty(at))))
        {
          RSBItem queryItem = fc.createItem();
          queryItem.setAttr(AuthKeys.USER_KEY, user);
          queryItem.setAttr(AuthKeys.ROLES_KEY, "");
          if (sc != null)
          {
            queryItem.setAttr(AuthKeys.METHOD_KEY, httpMethod);
            queryItem.setAttr(AuthKeys.IP_ADDRESS_KEY, sc.getRequest().getRemoteAddr());
          }
          else
          {
            queryItem.setAttr(AuthKeys.METHOD_KEY, httpMethod);
          }
          queryItem.setAttr(AuthKeys.SCRIPT_KEY, rs);
          queryItem.setAttr(AuthKeys.ALLOWED_USERS_KEY, allowUsers);
          queryItem.setAttr(AuthKeys.ALLOWED_ROLES_KEY, allowRoles);
          queryItem.setAttr(AuthKeys.IS_WEB_SERVER_USER_KEY, "false");
          
          RSBItem[] result = fc.getFeed(ctx.settings.authorizationScript, queryItem, fc.getMetaItem());
          if ((result != null) && (result.length > 0))
          {
            RSBItem row = result[0];
            String alw = row.getAttr(AuthKeys.ALLOW_KEY);
            this.feedReason = row.getAttr(AuthKeys.ERROR_MESSAGE_KEY);
            this.feedDetail = row.getAttr(AuthKeys.ERROR_CODE_KEY);
            if ((alw != null) && (alw.equalsIgnoreCase("true"))) {
              allow = true;
            }
          }
        }
      }
    }
    // The stored name reflects the identity that was accepted, which may be the feed's user rather
    // than the web server's.
    if ((allow) && (!FormatterNames.isEmpty(user))) {
      ((ContextEntry)ctx.entries.get("")).userName = user;
    }
    // Challenge only for childless rules under an auth context; a block rule instead falls to its
    // else branch. Without an authscheme attribute the scheme is Basic, an empty scheme sends an
    // empty header, and values other than Basic, Negotiate and Digest set no header.
    if ((this.hasChildRules != 1) && (!allow) && (sc != null))
    {
      AttributeMap httpResHeaders = ctx.getItem("_httpheaders");
      String authScheme = this.authSchemeRule == null ? "Basic" : this.authSchemeRule.evaluate(ctx);
      if (StringUtil.equalsIgnoreCase(authScheme, "Basic")) {
        httpResHeaders.setAttr("WWW-Authenticate", "Basic realm=\"Example Web Server\"");
      }
      if (StringUtil.equalsIgnoreCase(authScheme, "")) {
        httpResHeaders.setAttr("WWW-Authenticate", "");
      }
      if (StringUtil.equalsIgnoreCase(authScheme, "Negotiate")) {
        httpResHeaders.setAttr("WWW-Authenticate", "Negotiate");
      }
      if (StringUtil.equalsIgnoreCase(authScheme, "Digest")) {
        httpResHeaders.setAttr("WWW-Authenticate", "Digest");
      }
      AttributeMap response = ctx.getItem("_response");
      // With no identified user the answer is 401 so the client can send credentials. A known but
      // refused user, for example one authenticated but not in allowUsers, gets 403.
      if (FormatterNames.isEmpty(user))
      {
        response.setAttr("statuscode", "401");
        response.setAttr("statusdescription", "Unauthorized.");
        sc.getResponse().sendError(401, "Unauthorized.");
      }
      else
      {
        response.setAttr("statuscode", "403");
        response.setAttr("statusdescription", "Forbidden.");
        sc.getResponse().sendError(403, "Forbidden.");
      }
    }
    return allow;
  }
  
  /**
   * Empty until a feed row is read; afterwards the message of the last feed consulted by
   * isAllowed.
   */
  public String getFeedReason()
  {
    return this.feedReason;
  }
  
  /**
   * Empty until a feed row is read; afterwards the code of the last feed consulted by isAllowed.
   */
  public String getFeedDetail()
  {
    return this.feedDetail;
  }
  
  /**
   * Only an else statement is taken: it is adopted under this element and becomes the delegate
   * authorize runs on denial. Other statements are ignored here.
   */
  @Override
  public void attachHandler(ConditionNode statement)
    throws ConditionException
  {
    if ((statement.directive instanceof ElseNode))
    {
      this.element.adopt(statement);
      this.delegate = ((ElseNode)statement.directive);
    }
  }
  
  public static String extractAtUser(AuthContext sc)
  {
    if (sc == null) {
      return null;
    }
    String user = null;
    String p = sc.getRequest().getRequestURI().substring(sc.getRequest().getContextPath().length());
    if (p.length() > 1)
    {
      String[] parts = p.split("/");
      for (String part : parts) {
        if ((part.startsWith("@")) && (part.length() > 1))
        {
          user = part.substring(1);
          return user;
        }
      }
    }
    return user;
  }
  
  /**
   * Null or empty input gives null. Without a backslash this is the plain split; with one, the
   * result interleaves the plain and unescaped splits as sa1[0], sa2[0], sa1[1], sa2[1], so either
   * spelling of an entry can match.
   */
  private static String[] splitWithEscapes(String s)
  {
    if (StringUtil.isNullOrEmpty(s)) {
      return null;
    }
    String[] sa1 = StringUtil.split(s, true, new char[0], true, true);
    if (s.indexOf('\\') < 0) {
      return sa1;
    }
    String[] sa2 = StringUtil.splitUnescaped(s, true, new char[0], true, true, true);
    String[] sa3 = new String[sa1.length + sa2.length];
    for (int i = 0; (i < sa1.length) && (i < sa2.length); i++)
    {
      sa3[(i << 1)] = sa1[i];
      sa3[((i << 1) + 1)] = sa2[i];
    }
    return sa3;
  }
  
  public String getRuleId()
  {
    return this.ruleId;
  }
  
  /**
   * Changes the path passed to the feeds as the script; takes effect on the next isAllowed call.
   */
  public void setResourcePath(String resourcePath)
  {
    this.resourcePath = resourcePath;
  }
}
