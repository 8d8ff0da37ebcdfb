/*
 * Holds the settings for an OAuth 1.0 or 2.0 exchange: endpoint URLs, client and user credentials,
 * signing and hash choices, JWT assertion options, logging, and firewall and proxy settings. The
 * static factories build an instance from the named inputs of an RSBContext or the attributes of
 * an RSBItem. Each value passes through its setter, and many setters turn null into an empty
 * string or a default. applyCallback runs during that build and may add a "state" entry to the
 * params table, so it has to come after setParams or the entry would be replaced. Result fields
 * such as accessToken and idToken are only read here; no method in this class assigns them.
 */
package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class OAuthToken {
	/**
	 * The setters for the URL, credential and JWT text fields map null to an empty string, so
	 * these fields can be compared with equals without a null check.
	 */
	private String accessTokenUrl        = "";
    private String requestTokenUrl       = "";
    private String authorizeUrl          = "";
    private String verifier              = "";
    private String verifierParamName     = "";
    /**
     * getVerifierParamName reads this default: only the exact text "1.0" selects "oauth_verifier".
     */
    private String version               = "1.0";
    private String user                  = "";
    private String password              = "";
    private String scope                 = "";
    private String clientId              = "";
    private String clientSecret          = "";
    private String launchBrowserCmd      = "";
    private String token                 = "";
    private String tokenSecret           = "";
    /**
     * Starts null rather than empty, and setSignMethodName never writes null back, so null here
     * means no name was ever given.
     */
    private String signMethodName        = null;
    private boolean useJwt           = false;
    private boolean useJwtCertStore  = false;
    private boolean allowCallbackOverride = true;
    private boolean vendorApp        = false;
    private String jwtIssuer             = "";
    private String jwtSubject            = "";
    private String jwtAudience           = "";
    private String jwtScope              = "";
    private int jwtCertType          = 0;
    private String jwtCertStore          = "";
    private String jwtCertStorePassword  = "";
    private String jwtCertSubject        = "";
    private String jwtSignatureKey       = "";
    private String jwtSignatureAlgorithm = "";
    /**
     * Matches the fallback the factories give toInt for jwt_validity_time.
     */
    private int jwtValidityTime      = 3600;
    private long jwtIssuedAt           = 0;
    /**
     * Set by setSignMethod: 0 for HMAC-SHA1 (also the default), 1 for RSA-SHA1, 2 for PLAINTEXT
     * and 3 for HMAC-SHA256.
     */
    private int signMethodCode       = 0;
    private String requestBody           = "";
    /**
     * Set by setHashMode: 1 for SHA256 (the default) and 0 for PLAIN.
     */
    private int hashMode             = 1;
    private boolean skipAuthorize    = false;
    private String grantType             = "";
    private String postData              = "";
    /**
     * Extra request parameters. setParams swaps in the caller's own table by reference, and
     * applyCallback may put a "state" entry into whichever table is held at that moment.
     */
    private Hashtable params               = new Hashtable();
    private Hashtable extraData            = new Hashtable();
    private Hashtable postDataParams       = new Hashtable();
    private Hashtable jwtExtraClaimParams  = new Hashtable();
    private Hashtable jwtExtraHeaderParams = new Hashtable();
    private Hashtable urlParams            = new Hashtable();
    private String redirectPath          = "";
    private String successMessage        = "OAuth Authorization Successful!";
    private String failureMessage        = "OAuth Authorization Failed!";
    private String otherOptions          = "";
    private String refreshToken          = "";
    private String logFile               = "";
    private String verbosity             = "";
    private int logLevel            = -1;
    private RSBContext context            = null;
    /**
     * These result fields start null, and no method in this class assigns them.
     */
    private byte[] contentBytes          = null;
    private String accessToken           = null;
    private String idToken               = null;
    private String oauthState            = null;
    private String responseText          = null;
    private String tokenPath             = "";
    private boolean hideRequestFromLogFile = false;
    private String redirectUri           = "";
    private String jwtPrivateKeyId       = "";
    private String jwtKeyPassword        = "";
    /**
     * Matches the fallback the factories give toInt for webservertimeout.
     */
    private int webServerTimeout    = 120;
    private boolean autoOpenBrowser  = true;
    private boolean external         = false;
    private String sslCert               = "";
    private String firewallServer        = "";
    private String firewallType          = "";
    private String firewallUser          = "";
    private String firewallPassword      = "";
    private String firewallPort          = "";
    private String proxyAuto             = "";
    private String proxyAuthScheme       = "";
    private String proxySslType          = "";
    private String proxyServer           = "";
    private String proxyUser             = "";
    private String proxyPassword         = "";
    private String proxyPort             = "";
    private String recordToFile          = "";
    private boolean preferPost       = false;
    private boolean followRedirects  = true;
    /**
     * Default name for the JWT assertion parameter. fromItemWithParams replaces it only with a
     * non-empty jwt_assertion_name attribute, and fromContextWithParams never changes it.
     */
    private String jwtAssertionName      = "assertion";
    private HttpRequestSettings authHandler = null;
    private TokenRefresher tokenHandler       = null;
    private String responseRedirect      = "";
    private String pageTitle             = "";
    private String errorMessage          = "";
    
    
    /**
     * redirectUri is private and nothing in this class assigns it, so this returns its initial
     * empty string.
     */
    public String getRedirectUri() {
        return redirectUri;
    }
    
    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }
    
    public void setAccessTokenUrl(String value) {
        value = ((value != null) ? value : "");
        accessTokenUrl = value;
    }
    
    public String getRequestTokenUrl() {
        return requestTokenUrl;
    }
    
    public void setRequestTokenUrl(String value) {
        value = ((value != null) ? value : "");
        requestTokenUrl = value;
    }
    
    public String getAuthorizeUrl() {
        return authorizeUrl;
    }
    
    public void setAuthorizeUrl(String value) {
        value = ((value != null) ? value : "");
        authorizeUrl = value;
    }
    
    public String getVerifier() {
        return verifier;
    }
    
    public void setVerifier(String value) {
        value = ((value != null) ? value : "");
        verifier = value;
    }
    
    /**
     * An explicit name wins when it is non-empty. Otherwise the name follows the version: "1.0"
     * gives "oauth_verifier", and anything else gives "code", whether that is "2.0" or an empty
     * string.
     */
    public String getVerifierParamName() {
        if (!verifierParamName.equals("")) {
            return verifierParamName;
        }
        if (version.equals("1.0")) {
            return "oauth_verifier";
        }
        return "code";
    }
    
    public String getVersion() {
        return version;
    }
    
    /**
     * Null falls back to "1.0" rather than to an empty string. So a missing version input still
     * gives "oauth_verifier", while an explicit empty string makes getVerifierParamName return
     * "code".
     */
    public void setVersion(String value) {
        value = ((value != null) ? value : "1.0");
        version = value;
    }
    
    public void setUser(String value) {
        value = ((value != null) ? value : "");
        user = value;
    }
    
    public String getUser() {
        return user;
    }
    
    public void setPassword(String value) {
        value = ((value != null) ? value : "");
        password = value;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setScope(String value) {
        value = ((value != null) ? value : "");
        scope = value;
    }
    
    public String getScope() {
        return scope;
    }
    
    public void setClientId(String value) {
        value = ((value != null) ? value : "");
        clientId = value;
    }
    
    public String getClientId() {
        return clientId;
    }
    
    public void setClientSecret(String value) {
        value = ((value != null) ? value : "");
        clientSecret = value;
    }
    
    public String getClientSecret() {
        return clientSecret;
    }
    
    public void setTokenPath(String value) {
        value = ((value != null) ? value : "");
        tokenPath = value;
    }
    
    public String getToken() {
        return tokenPath;
    }
    
    public void setLaunchBrowserCmd(String value) {
        value = ((value != null) ? value : "");
        launchBrowserCmd = value;
    }
    
    public String getLaunchBrowserCmd() {
        return launchBrowserCmd;
    }
    
    /**
     * Sets launchBrowserCmd from the callback_url attribute and may record a state value in
     * params. Both attributes are first turned into empty strings when absent. In the relay mode,
     * the fixed relay URL becomes the launch command and the caller's callback becomes the state.
     * In every other case, the callback is used directly and the app's own state attribute is
     * carried over.
     */
    public void applyCallback(RSBItem input) throws RSBException {
        String callbackUrl = StringUtil.orDefault(input.getAttr("callback_url"), "");
        String appState = StringUtil.orDefault(input.getAttr("state"), "");
        // CloudHub: the relay URL becomes the callback and the original callback travels as state
        if (StringUtil.textEquals(input.getAttr("CDataApp"), "CloudHub")) {
            // When callback_url already equals the relay URL, this branch is skipped. The normal
            // path below then sets it as the launch command and uses the state attribute as usual.
            if (!StringUtil.textEquals(callbackUrl, "https://oauth.vendor.example/oauth/")) {
                // An empty callback is not recorded as state. In this branch the state attribute
                // is ignored entirely, because the return below skips the normal path.
                if (!StringUtil.isEmpty(callbackUrl)) {
                    params.put("state", callbackUrl);
                }
                launchBrowserCmd = "https://oauth.vendor.example/oauth/";
                return;
            }
        }
        // callbackUrl is never null here because orDefault supplied an empty string, so the
        // setter's null check does not change it.
        setLaunchBrowserCmd(callbackUrl);
        // state is written only when it is non-empty, so any "state" entry already in params is
        // left in place otherwise.
        if (!StringUtil.isEmpty(appState)) {
            params.put("state", appState);
        }
    }
    
    public String getTokenSecret() {
        return token;
    }
    
    public void setToken(String value) {
        value = ((value != null) ? value : "");
        token = value;
    }
    
    public String getTokenSecretValue() {
        return tokenSecret;
    }
    
    public void setTokenSecret(String value) {
        value = ((value != null) ? value : "");
        tokenSecret = value;
    }
    
    public String getSignMethodName() {
        return signMethodName;
    }
    
    /**
     * A null argument is ignored and keeps the previous name, which starts as null.
     */
    public void setSignMethodName(String value) {
        if (value != null) {
            signMethodName = value;
        }
    }
    
    public int getSignMethodCode() {
        return signMethodCode;
    }
    
    /**
     * Matching is case-insensitive, so "hmac-sha256" gives code 3. Null, empty or unrecognised
     * text such as "RSA-SHA512" leaves the current code unchanged, starting from 0.
     */
    public void setSignMethod(String value) {
        value = ((value != null) ? value : "");
        if (!StringUtil.isEmpty(value)) {
            String upperValue = value.toUpperCase();
            if (upperValue.equals("HMAC-SHA1")) {
                signMethodCode = 0;
            } else if (upperValue.equals("HMAC-SHA256")) {
                signMethodCode = 3;
            } else if (upperValue.equals("RSA-SHA1")) {
                signMethodCode = 1;
            } else if (upperValue.equals("PLAINTEXT")) {
                signMethodCode = 2;
            }
        }
    }
    
    public boolean isSkipAuthorize() {
        return skipAuthorize;
    }
    
    public void setSkipAuthorize(boolean value) {
        skipAuthorize = value;
    }
    
    public String getRequestBody() {
        return requestBody;
    }
    
    /**
     * Unlike most string setters here, this stores null as given.
     */
    public void setRequestBody(String value) {
        requestBody = value;
    }
    
    public int getHashMode() {
        return hashMode;
    }
    
    /**
     * Case-insensitive. "plain" sets 0 and "Sha256" sets 1. Any other text, or null, keeps the
     * current mode, starting from 1.
     */
    public void setHashMode(String value) {
        value = ((value != null) ? value : "");
        if (!StringUtil.isEmpty(value)) {
            String upperValue = value.toUpperCase();
            if (upperValue.equals("SHA256")) {
            	hashMode = 1;
            } else if (upperValue.equals("PLAIN")) {
            	hashMode = 0;
            }
        }
    }
    
    public String getGrantType() {
        return grantType;
    }
    
    public void setGrantType(String value) {
        if (value == null) {
            value = "";
        }
        grantType = value;
    }
    
    public String getPostData() {
        return postData;
    }
    
    public void setPostData(String value) {
        if (value == null) {
            value = "";
        }
        postData = value;
    }
    
    public void setJwtPrivateKeyId(String value) {
        if (value == null) {
            value = "";
        }
        jwtPrivateKeyId = value;
    }
    
    public void setJwtKeyPassword(String value) {
        if (value == null) {
            value = "";
        }
        jwtKeyPassword = value;
    }
    
    public Hashtable getParams() {
        return params;
    }
    
    /**
     * Null becomes a fresh empty table. Otherwise the given table itself is kept, not copied, so
     * later puts such as applyCallback's "state" also show up in the caller's table.
     */
    public void setParams(Hashtable value) {
        if (value == null) {
            value = new Hashtable();
        }
        params = value;
    }
    
    public Hashtable getExtraData() {
        return extraData;
    }
    
    public Hashtable getPostDataParams() {
        return postDataParams;
    }
    
    public void setPostDataParams(Hashtable value) {
        if (value == null) {
            value = new Hashtable();
        }
        postDataParams = value;
    }
    
    /**
     * Stores the name as given, null included. The item factory guards this call with a non-empty
     * check.
     */
    public void setJwtAssertionName(String name) {
        jwtAssertionName = name;
    }
    
    public String getJwtAssertionName() {
        return jwtAssertionName;
    }
    
    public void setPreferPost(boolean value) {
        preferPost = value;
    }
    
    public boolean isPreferPost() {
        return preferPost;
    }
    
    public void setFollowRedirects(boolean value) {
        followRedirects = value;
    }
    
    public boolean isFollowRedirects() {
        return followRedirects;
    }
    
    public Hashtable getUrlParams() {
        return urlParams;
    }
    
    public void setUrlParams(Hashtable value) {
        if (value == null) {
            value = new Hashtable();
        }
        urlParams = value;
    }
    
    public String getRedirectPath() {
        return redirectPath;
    }
    
    public void setRedirectPath(String value) {
        value = ((value != null) ? value : "");
        redirectPath = value;
    }
    
    public boolean isUseJwt() {
        return useJwt;
    }
    
    public void setUseJwt(boolean value) {
        useJwt = value;
    }
    
    public String getJwtIssuer() {
        return jwtIssuer;
    }
    
    public void setJwtIssuer(String value) {
        value = ((value != null) ? value : "");
        jwtIssuer = value;
    }
    
    public String getJwtSubject() {
        return jwtSubject;
    }
    
    public void setJwtSubject(String value) {
        value = ((value != null) ? value : "");
        jwtSubject = value;
    }
    
    public Hashtable getJwtExtraClaimParams() {
        return jwtExtraClaimParams;
    }
    
    public void setJwtExtraClaimParams(Hashtable value) {
        if (value == null) {
            value = new Hashtable();
        }
        jwtExtraClaimParams = value;
    }
    
    public Hashtable getJwtExtraHeaderParams() {
        return jwtExtraHeaderParams;
    }
    
    public void setJwtExtraHeaderParams(Hashtable value) {
        if (value == null) {
            value = new Hashtable();
        }
        jwtExtraHeaderParams = value;
    }
    
    public boolean isUseJwtCertStore() {
        return useJwtCertStore;
    }
    
    public void setUseJwtCertStore(boolean value) {
        useJwtCertStore = value;
    }
    
    public String getJwtAudience() {
        return jwtAudience;
    }
    
    public void setJwtAudience(String value) {
        value = ((value != null) ? value : "");
        jwtAudience = value;
    }
    
    public String getJwtScope() {
        return jwtScope;
    }
    
    public void setJwtScope(String value) {
        value = ((value != null) ? value : "");
        jwtScope = value;
    }
    
    public String getJwtSignatureAlgorithm() {
        return jwtSignatureAlgorithm;
    }
    
    /**
     * The value is upper-cased before it is stored. "rsa-sha256" is mapped to "RS256", "hs256" is
     * stored as "HS256", and null becomes an empty string.
     */
    public void setJwtSignatureAlgorithm(String value) {
        value = ((value != null) ? value : "");
        String upperValue = value.toUpperCase();
        if (upperValue.equals("RSA-SHA256")) {
        	jwtSignatureAlgorithm = "RS256";
        } else {
        	jwtSignatureAlgorithm = upperValue;
        }
    }
    
    public String getJwtSignatureKey() {
        return jwtSignatureKey;
    }
    
    public void setJwtSignatureKey(String value) {
        value = ((value != null) ? value : "");
        jwtSignatureKey = value;
    }
    
    public int getJwtValidityTime() {
        return jwtValidityTime;
    }
    
    public void setJwtValidityTime(int value) {
        jwtValidityTime = value;
    }
    
    public long getJwtIssuedAt() {
        return jwtIssuedAt;
    }
    
    /**
     * No default is derived here; the value stays 0 until a caller sets it.
     */
    public void setJwtIssuedAt(long value) {
    	jwtIssuedAt = value;
    }
    
    public String getJwtCertStore() {
        return jwtCertStore;
    }
    
    public void setJwtCertStore(String value) {
        value = ((value != null) ? value : "");
        jwtCertStore = value;
    }
    
    public int getJwtCertType() {
        return jwtCertType;
    }
    
    /**
     * No range check is made; any int is stored, including the codes produced by
     * setJwtCertStoreType.
     */
    public void setJwtCertType(int value) {
        jwtCertType = value;
    }
    
    /**
     * Turns a certificate store type name into its numeric code through
     * StringUtil.certStoreTypeCode. A null value returns early and leaves the current type. A code
     * of -1 throws an RSBException that quotes the rejected text. Any other code is stored.
     */
    public void setJwtCertStoreType(String value) throws RSBException {
        int certTypeCode = StringUtil.certStoreTypeCode(value);
        if (value == null) {
            return;
        }
        if (certTypeCode == -1) {
            throw ExceptionHelper.create("The OAuthJWTCertType value '{0}' is invalid.", value);
        }
        setJwtCertType(certTypeCode);
    }
    
    public String getJwtCertStorePassword() {
        return jwtCertStorePassword;
    }
    
    public void setJwtCertStorePassword(String value) {
        if (value == null) {
            value = "";
        }
        jwtCertStorePassword = value;
    }
    
    public String getJwtCertSubject() {
        return jwtCertSubject;
    }
    
    public void setJwtCertSubject(String value) {
        value = ((value != null) ? value : "");
        jwtCertSubject = value;
    }
    
    public String getSuccessMessage() {
        return successMessage;
    }
    
    /**
     * The message setters here and below, up to setRecordToFile, store their argument unchanged,
     * null included. This differs from the URL and credential setters, which replace null with an
     * empty string.
     */
    public void setSuccessMessage(String value) {
        successMessage = value;
    }
    
    public String getFailureMessage() {
        return failureMessage;
    }
    
    public void setFailureMessage(String value) {
        failureMessage = value;
    }
    
    public String getOtherOptions() {
        return otherOptions;
    }
    
    public void setOtherOptions(String value) {
        otherOptions = value;
    }
    
    public String getRefreshToken() {
        return refreshToken;
    }
    
    public void setRefreshToken(String value) {
        refreshToken = value;
    }
    
    public int getLogLevel() {
        return logLevel;
    }
    
    public void setLogLevel(int value) {
        logLevel = value;
    }
    
    public String getLogFile() {
        return logFile;
    }
    
    public void setLogFile(String value) {
        logFile = value;
    }
    
    public String getVerbosity() {
        return verbosity;
    }
    
    public void setVerbosity(String value) {
        verbosity = value;
    }
    
    /**
     * The primitive field is boxed on return.
     */
    public Boolean getHideRequestFromLogFile() {
        return hideRequestFromLogFile;
    }
    
    /**
     * The argument is unboxed into the primitive field, so a null Boolean throws
     * NullPointerException.
     */
    public void setHideRequestFromLogFile(Boolean value) {
        hideRequestFromLogFile = value;
    }
    
    public int getWebServerTimeout() {
        return webServerTimeout;
    }
    
    public void setWebServerTimeout(int value) {
        webServerTimeout = value;
    }
    
    public String getSslCert() {
        return sslCert;
    }
    
    public void setSslCert(String value) {
        sslCert = value;
    }
    
    public String getFirewallServer() {
        return firewallServer;
    }
    
    public void setFirewallServer(String value) {
        firewallServer = value;
    }
    
    public String getFirewallType() {
        return firewallType;
    }
    
    public void setFirewallType(String value) {
        firewallType = value;
    }
    
    public String getFirewallUser() {
        return firewallUser;
    }
    
    public void setFirewallUser(String value) {
        firewallUser = value;
    }
    
    public String getFirewallPassword() {
        return firewallPassword;
    }
    
    public void setFirewallPassword(String value) {
        firewallPassword = value;
    }
    
    public String getFirewallPort() {
        return firewallPort;
    }
    
    public void setFirewallPort(String value) {
        firewallPort = value;
    }
    
    public String getProxyAuto() {
        return proxyAuto;
    }
    
    public void setProxyAuto(String value) {
        proxyAuto = value;
    }
    
    public String getProxyAuthScheme() {
        return proxyAuthScheme;
    }
    
    public void setProxyAuthScheme(String value) {
        proxyAuthScheme = value;
    }
    
    public String getProxySslType() {
        return proxySslType;
    }
    
    public void setProxySslType(String value) {
        proxySslType = value;
    }
    
    public String getProxyServer() {
        return proxyServer;
    }
    
    public void setProxyServer(String value) {
        proxyServer = value;
    }
    
    public String getProxyUser() {
        return proxyUser;
    }
    
    public void setProxyUser(String value) {
        proxyUser = value;
    }
    
    public String getProxyPassword() {
        return proxyPassword;
    }
    
    public void setProxyPassword(String value) {
        proxyPassword = value;
    }
    
    public String getProxyPort() {
        return proxyPort;
    }
    
    public void setProxyPort(String value) {
        proxyPort = value;
    }
    
    public String getRecordToFile() {
        return recordToFile;
    }
    
    public void setRecordToFile(String value) {
        recordToFile = value;
    }
    
    public void setAuthHandler(HttpRequestSettings value) {
        authHandler = value;
    }
    
    public HttpRequestSettings getAuthHandler() {
        return authHandler;
    }
    
    public boolean isAutoOpenBrowser() {
        return autoOpenBrowser;
    }
    
    /**
     * Collects every input attribute matching "param:*" into a new table and passes it as the
     * extra parameters.
     */
    public static OAuthToken fromContext(RSBContext context) throws RSBException {
        return fromContextWithParams(context, StringUtil.collectAttrs(context.getInputItem(), "param:*"));
    }
    
    /**
     * Reads each setting by input name from the context and passes it through the matching setter,
     * so null inputs get the setters' defaults. setJwtCertStoreType can throw partway through and
     * abort the build. This factory also stores the context on the token; the item-based factory
     * does not.
     */
    public static OAuthToken fromContextWithParams(RSBContext context, Hashtable params) throws RSBException {
        OAuthToken token = new OAuthToken();
        token.setAccessTokenUrl(context.getInput("access_token_url"));
        token.setVerifier(context.getInput("verifier"));
        token.setVersion(context.getInput("version"));
        token.setUser(context.getInput("user"));
        token.setPassword(context.getInput("password"));
        token.setScope(context.getInput("scope"));
        token.setClientId(context.getInput("client_id"));
        token.setClientSecret(context.getInput("client_secret"));
        // The launch_browser_cmd input is stored through setTokenPath. launchBrowserCmd itself is
        // set later by applyCallback from callback_url.
        token.setTokenPath(context.getInput("launch_browser_cmd"));
        // The include_callback_url input, defaulting to true, is what sets followRedirects.
        token.setFollowRedirects(StringUtil.toBoolean(context.getInput("include_callback_url"), true));
        token.setToken(context.getInput("token"));
        token.setTokenSecret(context.getInput("token_secret"));
        token.setSignMethod(context.getInput("sign_method"));
        token.setGrantType(context.getInput("grant_type"));
        token.setPostData(context.getInput("post_data"));
        // Must come before applyCallback: setting params afterwards would replace the table that
        // holds the "state" entry.
        token.setParams(params);
        token.setPostDataParams(StringUtil.collectAttrs(context.getInputItem(), "postdataparam:*"));
        token.setUrlParams(StringUtil.collectAttrs(context.getInputItem(), "urlparam:*"));
        token.applyCallback(context.getInputItem());
        token.setAuthorizeUrl(context.getInput("authorize_url"));
        token.setRequestTokenUrl(context.getInput("request_token_url"));
        token.setOtherOptions(context.getInput("other_options"));
        token.setRefreshToken(context.getInput("refresh_token"));
        token.setLogFile(context.getInput("logfile"));
        token.setVerbosity(context.getInput("verbosity"));
        // toBoolean yields a primitive, which is boxed here to match the Boolean setter.
        token.setHideRequestFromLogFile(Boolean.valueOf(StringUtil.toBoolean(context.getInput("hiderequestfromlogfile"), false)));
        token.setUseJwt(StringUtil.toBoolean(context.getInput("oauth_use_jwt"), false));
        token.setJwtIssuer(context.getInput("jwt_issuer"));
        token.setJwtSubject(context.getInput("jwt_subject"));
        token.setJwtAudience(context.getInput("jwt_audience"));
        token.setJwtScope(context.getInput("jwt_scope"));
        token.setJwtSignatureAlgorithm(context.getInput("jwt_signature_algorithm"));
        token.setJwtSignatureKey(context.getInput("jwt_signature_key"));
        // The raw input goes straight to the name lookup. Unlike fromItemWithParams, a numeric
        // string is not parsed first, so it is accepted only if the lookup itself recognises it.
        token.setJwtCertStoreType(context.getInput("jwt_cert_store_type"));
        token.setJwtCertStore(context.getInput("jwt_cert_store"));
        token.setUseJwtCertStore(StringUtil.toBoolean(context.getInput("oauth_use_jwt_cert_store"), false));
        token.setJwtCertStorePassword(context.getInput("jwt_cert_store_password"));
        token.setJwtCertSubject(context.getInput("jwt_cert_subject"));
        token.setJwtValidityTime(StringUtil.toInt(context.getInput("jwt_validity_time"), 3600));
        token.setWebServerTimeout(StringUtil.toInt(context.getInput("webservertimeout"), 120));
        Hashtable headerParams = new Hashtable();
        // Names and values are paired by index i. A repeated name keeps the value from the highest
        // index, because Hashtable.put replaces. Hashtable rejects null keys and values, so each
        // name needs a value at the same index.
        for (int i = 0; i < context.getInputCount("jwt_extraHeaderParams"); ++i) {
            headerParams.put(context.getInput("jwt_extraHeaderParams", i), context.getInput("jwt_extraHeaderParamsValue", i));
        }
        token.setJwtExtraHeaderParams(headerParams);
        Hashtable claimParams = new Hashtable();
        for (int i = 0; i < context.getInputCount("jwt_extraClaimParams"); ++i) {
            claimParams.put(context.getInput("jwt_extraClaimParams", i), context.getInput("jwt_extraClaimParamsValue", i));
        }
        token.setJwtExtraClaimParams(claimParams);
        token.setExternal(StringUtil.toBoolean(context.getInput("is_external"), false));
        token.setSslCert(context.getInput("SSLCert"));
        token.setFirewallServer(context.getInput("firewall_server"));
        token.setFirewallType(context.getInput("firewall_type"));
        token.setFirewallUser(context.getInput("firewall_user"));
        token.setFirewallPassword(context.getInput("firewall_password"));
        token.setFirewallPort(context.getInput("firewall_port"));
        token.setProxyAuto(context.getInput("proxy_auto"));
        token.setProxyAuthScheme(context.getInput("proxy_authscheme"));
        token.setProxySslType(context.getInput("proxy_ssltype"));
        token.setProxyServer(context.getInput("proxy_server"));
        token.setProxyUser(context.getInput("proxy_user"));
        token.setProxyPassword(context.getInput("proxy_password"));
        token.setProxyPort(context.getInput("proxy_port"));
        token.setRecordToFile(context.getInput("recordtofile"));
        token.setVendorApp(StringUtil.toBoolean(context.getInput("iscdataapp"), false));
        // Only this factory keeps the context. Tokens built from an RSBItem have a null context.
        token.setContext(context);
        return token;
    }
    
    /**
     * Same as fromContext, but reads the "param:*" attributes directly from the given item.
     */
    public static OAuthToken fromItem(RSBItem item) throws RSBException {
        return fromItemWithParams(item, StringUtil.collectAttrs(item, "param:*"));
    }
    
    /**
     * Mirrors fromContextWithParams but reads item attributes, with two differences:
     * jwt_assertion_name can override the default, and the cert store type may be given as a
     * number. The context is not set.
     */
    public static OAuthToken fromItemWithParams(RSBItem item, Hashtable params) throws RSBException {
        OAuthToken token = new OAuthToken();
        token.setAccessTokenUrl(item.getAttr("access_token_url"));
        token.setVerifier(item.getAttr("verifier"));
        token.setVersion(item.getAttr("version"));
        token.setUser(item.getAttr("user"));
        token.setPassword(item.getAttr("password"));
        token.setScope(item.getAttr("scope"));
        token.setClientId(item.getAttr("client_id"));
        token.setClientSecret(item.getAttr("client_secret"));
        token.setTokenPath(item.getAttr("launch_browser_cmd"));
        token.setFollowRedirects(StringUtil.toBoolean(item.getAttr("include_callback_url"), true));
        token.setToken(item.getAttr("token"));
        token.setTokenSecret(item.getAttr("token_secret"));
        token.setSignMethod(item.getAttr("sign_method"));
        token.setGrantType(item.getAttr("grant_type"));
        token.setPostData(item.getAttr("post_data"));
        token.setParams(params);
        token.setPostDataParams(StringUtil.collectAttrs(item, "postdataparam:*"));
        token.setUrlParams(StringUtil.collectAttrs(item, "urlparam:*"));
        token.applyCallback(item);
        token.setAuthorizeUrl(item.getAttr("authorize_url"));
        token.setRequestTokenUrl(item.getAttr("request_token_url"));
        token.setOtherOptions(item.getAttr("other_options"));
        token.setRefreshToken(item.getAttr("refresh_token"));
        token.setLogFile(item.getAttr("logfile"));
        token.setVerbosity(item.getAttr("verbosity"));
        token.setHideRequestFromLogFile(Boolean.valueOf(StringUtil.toBoolean(item.getAttr("hiderequestfromlogfile"), false)));
        token.setUseJwt(StringUtil.toBoolean(item.getAttr("oauth_use_jwt"), false));
        token.setJwtIssuer(item.getAttr("jwt_issuer"));
        token.setJwtSubject(item.getAttr("jwt_subject"));
        token.setJwtAudience(item.getAttr("jwt_audience"));
        token.setJwtScope(item.getAttr("jwt_scope"));
        token.setJwtSignatureAlgorithm(item.getAttr("jwt_signature_algorithm"));
        token.setJwtSignatureKey(item.getAttr("jwt_signature_key"));
        // An absent or empty attribute keeps the default name "assertion".
        if (!StringUtil.isEmpty(item.getAttr("jwt_assertion_name"))) {
            token.setJwtAssertionName(item.getAttr("jwt_assertion_name"));
        }
        Hashtable headerParams = new Hashtable();
        for (int i = 0; i < item.getAttrCount("jwt_extraHeaderParams"); ++i) {
            headerParams.put(item.getAttr("jwt_extraHeaderParams", i), item.getAttr("jwt_extraHeaderParamsValue", i));
        }
        token.setJwtExtraHeaderParams(headerParams);
        Hashtable claimParams = new Hashtable();
        for (int i = 0; i < item.getAttrCount("jwt_extraClaimParams"); ++i) {
            claimParams.put(item.getAttr("jwt_extraClaimParams", i), item.getAttr("jwt_extraClaimParamsValue", i));
        }
        token.setJwtExtraClaimParams(claimParams);
        // A missing type becomes "0" and is parsed as code 0. Numeric text such as "5" is stored
        // directly as 5 without the name lookup. Any other text goes through setJwtCertStoreType,
        // which throws when the name is unknown.
        String certStoreType = StringUtil.orDefault(item.getAttr("jwt_cert_store_type"), "0");
        if (StringUtil.isNumeric(certStoreType)) {
            token.setJwtCertType(StringUtil.toInt(certStoreType, 0));
        }
        else {
            token.setJwtCertStoreType(certStoreType);
        }
        token.setJwtCertStore(item.getAttr("jwt_cert_store"));
        token.setUseJwtCertStore(StringUtil.toBoolean(item.getAttr("oauth_use_jwt_cert_store"), false));
        token.setJwtCertStorePassword(item.getAttr("jwt_cert_store_password"));
        token.setJwtCertSubject(item.getAttr("jwt_cert_subject"));
        token.setJwtValidityTime(StringUtil.toInt(item.getAttr("jwt_validity_time"), 3600));
        token.setWebServerTimeout(StringUtil.toInt(item.getAttr("webservertimeout"), 120));
        token.setExternal(StringUtil.toBoolean(item.getAttr("is_external"), false));
        token.setSslCert(item.getAttr("SSLCert"));
        token.setFirewallServer(item.getAttr("firewall_server"));
        token.setFirewallType(item.getAttr("firewall_type"));
        token.setFirewallUser(item.getAttr("firewall_user"));
        token.setFirewallPassword(item.getAttr("firewall_password"));
        token.setFirewallPort(item.getAttr("firewall_port"));
        token.setProxyAuto(item.getAttr("proxy_auto"));
        token.setProxyAuthScheme(item.getAttr("proxy_authscheme"));
        token.setProxySslType(item.getAttr("proxy_ssltype"));
        token.setProxyServer(item.getAttr("proxy_server"));
        token.setProxyUser(item.getAttr("proxy_user"));
        token.setProxyPassword(item.getAttr("proxy_password"));
        token.setProxyPort(item.getAttr("proxy_port"));
        token.setRecordToFile(item.getAttr("recordtofile"));
        token.setVendorApp(StringUtil.toBoolean(item.getAttr("iscdataapp"), false));
        return token;
    }
    
    public byte[] getContentBytes() {
        return contentBytes;
    }
    
    public String getAccessToken() {
        return accessToken;
    }
    
    public String getIdToken() {
        return idToken;
    }
    
    public String getOauthState() {
        return oauthState;
    }
    
    public String getResponseText() {
        return responseText;
    }
    
    public RSBContext getContext() {
        return context;
    }
    
    public void setContext(RSBContext value) {
        context = value;
    }
    
    public boolean isAllowCallbackOverride() {
        return allowCallbackOverride;
    }
    
    public TokenRefresher getTokenHandler() {
        return tokenHandler;
    }
    
    public boolean isVendorApp() {
        return vendorApp;
    }
    
    public String getResponseRedirect() {
        return responseRedirect;
    }
    
    public String getPageTitle() {
        return pageTitle;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setResponseRedirect(String value) {
        value = ((value != null) ? value : "");
        responseRedirect = value;
    }
    
    public void setPageTitle(String value) {
        value = ((value != null) ? value : "");
        pageTitle = value;
    }
    
    public void setErrorMessage(String value) {
        value = ((value != null) ? value : "");
        errorMessage = value;
    }
    
    public boolean isExternal() {
        return external;
    }
    
    public void setExternal(boolean value) {
        external = value;
    }
    
    public void setVendorApp(boolean value) {
        vendorApp = value;
    }
    
    /**
     * Replaces the params table wholesale, which drops any "state" entry applyCallback put into
     * the old table. A table stored in the context under "caseSensitiveOAuthParams" is preferred.
     * Otherwise the "param:*" input attributes are collected again.
     */
    public void loadParams(RSBContext context) throws RSBException {
        // The cast throws ClassCastException if that context object is present but is not a
        // Hashtable.
        Hashtable caseSensitiveParams = (Hashtable)context.getObject("caseSensitiveOAuthParams");
        if (caseSensitiveParams != null) {
            setParams(caseSensitiveParams);
        }
        else {
            setParams(StringUtil.collectAttrs(context.getInputItem(), "param:*"));
        }
    }
}
