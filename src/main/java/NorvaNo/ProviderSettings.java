/*
 * Holds the input schema strings, the names and the date patterns the provider uses, and copies a
 * context's inputs onto a request. applyConnectionSettings attaches the context and pool key, then
 * calls applyCommonSettings, which validates siteurl and sets URL, timeout, credentials, auth
 * scheme, edition, cookies and raw internal config entries. Type-specific config calls follow only
 * after that succeeds. requireInput and getInputOrDefault are the shared helpers for reading
 * inputs, and logError writes a failure to the connection's logger.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBUtils;

public class ProviderSettings {
  public static String providerPrefix = "sps";

  /**
   * Each schema fragment is a concatenation of input elements, each with a name, a description and
   * optional required, source, values and default attributes.
   */
  public static String logInputsSchema = "<input name=logfile      desc='Specifies a file where the request and response XML is logged.'/>" +
                                         "<input name=verbosity    desc='An integer describing the level of logging detail to use.'/>";

  public static String connectionInputsSchema = "<input name=siteurl         desc='The URL to use for connecting to the SharePoint server.' required=true source='sharepoint_url' />" +
                                                "<input name=stsurl         desc='The STS URL to use for connecting to the SharePoint server.' source='sharepoint_stsurl' />" +
                                                "<input name=ssodomain      desc='Office 365 domain for OneLogin'/>" +
                                                "<input name=user           desc='The user to use for authenticating to the SharePoint server.' required=false source='sharepoint_user' />" +
                                                "<input name=password       desc='The password to use for authenticating to the SharePoint server.' required=false source='sharepoint_password' />";

  /**
   * Built from connectionInputsSchema, then the edition, auth, firewall and proxy inputs, then
   * logInputsSchema, so both referenced fields must stay declared above this one for the static
   * initializer to compile.
   */
  public static String allInputsSchema = connectionInputsSchema +
                                         "<input name=edition        desc='The edition of sharepoint being used. Enter either SharePoint Online or SharePoint OnPremise.' />"+
                                         "<input name=cookies        desc='The cookies to use for authenticating to the online SharePoint server.' />" +
                                         "<input name=authscheme\t\t  desc='The scheme to use when authenticating to the SharePoint server.' values='BASIC,DIGEST,FORMS,NONE,NTLM,NEGOTIATE,PROPRIETARY' default='NTLM' />" +
                                         "<input name=kerberosspn    desc='The Service Principal Name for the Kerberos Domain Controller.' />" +
                                         "<input name=usesso         desc='Whether or not to use Single Sign-On to authenticate to SharePoint.' />" +
                                         "<input name='kerberoskdc'       desc='The KDC setting of Kerberos, available when authscheme is Negotiate. '/>" +
                                         "<input name='kerberosrealm'     desc='The Realm setting of Kerberos, available when authscheme is Negotiate. '/>" +
                                         "<input name='firewall_server'   desc='The IP address or host name of the firewall.' source='firewall_host' />"+
                                         "<input name='firewall_port'     desc='The port number of the firewall.' source='firewall_port' />"+
                                         "<input name='firewall_user'     desc='The user Id used to authenticate with the firewall.' source='firewall_user' />"+
                                         "<input name='firewall_password' desc='The password used to authenticate with the firewall.' source='firewall_password' />"+
                                         "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>"+
                                         "<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request.' source='proxy_server' />"+
                                         "<input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />"+
                                         "<input name='proxy_port'        desc='The port number of the proxy server.' source='proxy_port' />"+
                                         "<input name='proxy_user'        desc='The user Id used to authenticate with the proxy server.' source='proxy_user' />"+
                                         "<input name='proxy_password'    desc='The password used to authenticate with the proxy server.' source='proxy_password' />"+
                                         "<input name='proxy_authscheme'  desc='The authentication scheme of the proxy server.'  values='BASIC,DIGEST,NONE,NTLM,NEGOTIATE' def='BASIC' />"+
                                         "<input name='proxy_authtoken'   desc='The proxy authentication token.' />"+
                                         "<input name='proxy_ssltype'     desc='The SSL type of the proxy server.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>"+
                                         logInputsSchema;

  public static String libraryInputSchema =  "<input name=library      desc='The name of the library on the SharePoint server.' required=true source='sharepoint_library' />";

  public static String listInputSchema = "<input name=list             desc='The name of the list on the SharePoint server.' required=true source='sharepoint_list' />";

  /**
   * Uses the same input name and source as listInputSchema, but describes the value as a name or
   * an ID.
   */
  public static String listIdInputSchema = "<input name=list      desc='The name or ID of the list on the SharePoint server.' required=true source='sharepoint_list' />";

  public static String providerOpsName = "spsops";

  /**
   * The ISO pattern differs from dateTimeFormat by the quoted T separator and the trailing zone
   * field; the am/pm pattern uses unpadded month, day and 12-hour fields.
   */
  public static String isoDateTimeFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
  public static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
  public static String amPmDateFormat = "M/d/yyyy h:mm:ss aaa";

  public static String itemTitleMarker = "_item_title_";
  public static String itemDescMarker = "_item_desc_";

  /**
   * Used as the input name that holds the subsite path appended to siteurl.
   */
  public static String subsiteSuffix = "_subsite";

  public static final String[] fieldTypes = new String[]{
    "Integer",
    "Text",
    "Note",
    "DateTime",
    "Counter",
    "Choice",
    "Lookup",
    "Boolean",
    "Number",
    "Currency",
    "URL",
    "Computed",
    "Threading",
    "Guid",
    "MultiChoice",
    "GridChoice",
    "Calculated",
    "File",
    "Attachments",
    "User",
    "Recurrence",
    "CrossProjectLink",
    "ModStat",
    "Error",
    "ContentTypeId",
    "PageSeparator",
    "ThreadIndex",
    "WorkflowStatus",
    "AllDayEvent",
    "WorkflowEventType",
    "Geolocation",
    "OutcomeChoice"
  };

  /**
   * Copies connection inputs onto req and then adds config entries that depend on the request's
   * type.
   */
  public static void applyConnectionSettings(RSBContext ctxt, SharePointRequest req) throws RSBException{
    // The context must be attached first because applyCommonSettings reads it back through
    // req.getContext(); an already attached context is kept, and ctxt is then used here only for
    // the pool key and the managed-security flag.
    if (req.getContext() == null)
      req.setContext(ctxt);

    // The pool key is set only for a non-empty input, so an empty value leaves any existing key
    // alone.
    if (!StringUtil.isNullOrEmpty(ctxt.getInput("connectionpoolkey")))
      req.setConnectionPoolKey(ctxt.getInput("connectionpoolkey"));
    
    // Runs before the type-specific config, so a missing siteurl throws before any of those
    // entries are added.
    applyCommonSettings(req);
    // SharePointAuthRequest is tested first, so a request of both types gets only DateInUtc.
    if (req instanceof SharePointAuthRequest)
      req.config("DateInUtc=TRUE");
    else if (req instanceof ManagedSecurityRequest) {
      req.config("SynchronizeEvents=false"); 

      // A missing or unparsable input falls back to false, giving UseManagedSecurityAPI=false.
      if (StringUtil.toBoolean(ctxt.getInput("UseManagedSecurityAPI"),  false)) 
        req.config("UseManagedSecurityAPI=true");
      else
        req.config("UseManagedSecurityAPI=false");
    }
  }

  /**
   * Reads every input through req.getContext(), so that context must be set before this is called.
   */
  public static void applyCommonSettings(SharePointRequest req) throws RSBException{
    HttpRequestSettings connectionSettings = req.getConnectionSettings();

    // The server value is used only when no URL is set yet, so an explicit URL wins.
    if (StringUtil.isNullOrEmpty(connectionSettings.getUrl())) {
      if (!StringUtil.isNullOrEmpty(req.getServer()))
        connectionSettings.setUrl(req.getServer());
    }

    req.setConnectionSettings(connectionSettings);

    RSBContext ctxt = req.getContext();

    // Throws before any further setting is applied if siteurl is null or empty.
    ProviderSettings.requireInput("siteurl", ctxt);

    // With siteurl "a/site" and a subsite input "sub", the site URL becomes "a/site/sub"; an empty
    // subsite leaves siteurl unchanged.
    if (req.usesSubsite()){
      req.setSiteUrl(appendPath(ctxt.getInput("siteurl"),ProviderSettings.getInputOrDefault(subsiteSuffix ,ctxt, "")));
    }

    // A missing or empty timeout input gives "60", which is parsed to a long and narrowed to int.
    req.setTimeout((int)RSBUtils.getAsLong(ProviderSettings.getInputOrDefault("timeout", ctxt, "60")));
    req.setUser(ctxt.getInput("user"));
    req.setPassword(ctxt.getInput("password"));

    String ssoDomain = ctxt.getInput("ssodomain");
    if(!StringUtil.isNullOrEmpty(ssoDomain))
      req.config("SSODomain="+ssoDomain);

    // Without an authscheme input the scheme is "none"; lower-casing lets "NTLM" and "ntlm" match
    // alike.
    String authScheme = "none";
    if (!StringUtil.isNullOrEmpty(ctxt.getInput("authscheme")))
      authScheme = ctxt.getInput("authscheme").toLowerCase();

    // basic, digest, proprietary, none, ntlm and negotiate map to 0 through 5; "forms" and unknown
    // values set no scheme number.
    if (authScheme.equals("basic"))
      req.setAuthScheme(0);
    else if (authScheme.equals("digest"))
      req.setAuthScheme(1);
    else if (authScheme.equals("proprietary"))
      req.setAuthScheme(2);
    else if (authScheme.equals("none"))
      req.setAuthScheme(3);
    else if (authScheme.equals("ntlm"))
      req.setAuthScheme(4);
    else if (authScheme.equals("negotiate")) {
      // Negotiate also enables NTLM fallback, pre-authentication, retry on 415 and automatic
      // Kerberos properties.
      req.setAuthScheme(5);
      req.config("AllowNTLMFallback=True");
      req.config("PreAuthenticate=True");
      req.config("RetryErrorCodes=415");
      req.config("AutoSetKerberosProps=true");

      String realm = null;
      // The input is assigned inside the test, so the realm and KDC entries are added only when
      // non-empty.
      if (!StringUtil.isNullOrEmpty(realm = ctxt.getInput("kerberosrealm")))
        req.config("KerberosRealm=" + realm);

      String kdc = null;
      if (!StringUtil.isNullOrEmpty(kdc = ctxt.getInput("kerberoskdc")))
        req.config("KerberosKDC=" + kdc);
    }
    else if (authScheme.equals("forms"))
      req.config("FormBasedAuth=True");

    String edition = ctxt.getInput("edition");
    boolean usesso = StringUtil.toBoolean(ctxt.getInput("usesso"), false);

    // Matches only the exact lower-case strings shown; because it runs after the authscheme block,
    // an online edition replaces the scheme number with 7, while config entries added for
    // negotiate stay.
    if (!StringUtil.isNullOrEmpty(edition))
      if (edition.equals("sharepointonline") || edition.equals("online")) {
        if (usesso) {
          req.config("SPOnlineSSO=true");
          req.config("FollowRedirects=1");
        }
        req.setAuthScheme(7);
      }

    String cookies = ctxt.getInput("cookies");
    if (!StringUtil.isNullOrEmpty(cookies)) {
      // A cookies value of "*" is replaced by normalizeSiteUrl's result for siteurl.
      if (cookies.equals("*"))
        cookies = normalizeSiteUrl(ctxt.getInput("siteurl"));

      // Cookies go to httpcookies only for an on-premise edition with usesso; every other case
      // uses SPOnlineSecurityCookies.
      if (StringUtil.areEqual(edition, "sharepointonpremise") && usesso)
        req.config("httpcookies=" + cookies);
      else
        req.config("SPOnlineSecurityCookies=" + cookies);
    }

    // get the internal configuration values
    if (ctxt.getInputCount("internalconfig")>0) {
      // Each internalconfig value is passed to config unchanged and in index order, so later
      // entries can override earlier ones.
      int count = ctxt.getInputCount("internalconfig");

      for (int i = 0; i < count; i++) {
        req.config(ctxt.getInput("internalconfig", i));
      }
    }
  }

  /**
   * Writes only when a logfile input is set; any exception raised while logging is caught, so
   * logError never throws to its caller.
   */
  public static void logError(RSBContext ctxt, Exception error){
    try {
      if (!StringUtil.isNullOrEmpty(ctxt.getInput("logfile"))){
        String str = ctxt.getInput("ConnectionId");
        ((Connection2)ctxt.getObject("connection")).getLogger().log(3, LogCategory.ERROR.forConnection(str), "\r\nError returned:" + StringUtil.getErrorText(error));
      }
    } catch (Exception e) {
    }
  }

  private static String normalizeSiteUrl(String siteUrl){
    if (StringUtil.isNullOrEmpty(siteUrl))
      return "";

    String str = "";
    return str;
  }

  /**
   * Joins with one slash: "a/" plus "b" and "a" plus "b" both give "a/b"; an empty right returns
   * left unchanged.
   */
  private static String appendPath(String left, String right){
    if (!StringUtil.isNullOrEmpty(right)) {
      if (left.endsWith("/"))
        left += right;
      else
        left += "/" + right;
    }
    return left;
  }

  /**
   * Null and empty inputs are treated alike; the message names the missing input.
   */
  public static void requireInput(String inputName, RSBContext ctxt) throws RSBException{
    if (StringUtil.isNullOrEmpty(ctxt.getInput(inputName)))
      throw ExceptionHelper.create("The input '{0}' must be specified.", inputName);
  }

  /**
   * An empty input counts as missing, so "" also yields defaultValue.
   */
  public static String getInputOrDefault(String inputName, RSBContext ctxt, String defaultValue) throws RSBException{
    String str = ctxt.getInput(inputName);
    if (StringUtil.isNullOrEmpty(str))
      str = defaultValue;
    return str;
  }
}
