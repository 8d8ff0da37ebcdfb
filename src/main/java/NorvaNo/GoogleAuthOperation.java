/*
 * Obtains a Google access token for one of several authentication schemes and writes it as outputs
 * of one pushed item, together with an optional refresh token, expiry and service account. exec
 * routes AWS and Azure workload identity to their own methods; both build a subject token and
 * trade it at the Google STS token endpoint. Every other scheme takes the OAuth path, which covers
 * JWT signing, the GCP instance metadata server and the web, app and PKCE flows. If
 * RequestingServiceAccount is set, the resulting token is then traded for an impersonated one at
 * the IAM credentials API. serviceAccount and returnServiceAccount are per-call state that exec
 * resets and the chosen path fills.
 */
package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * Operation that obtains Google access tokens for the supported authentication schemes.
 */
public class GoogleAuthOperation extends BaseOAuthOperation implements RSBOperation {
  /**
   * The account to emit as service_account: the JWT issuer, the metadata server's email or the
   * impersonated account, set only when returnServiceAccount is true.
   */
  private String serviceAccount;
  private boolean returnServiceAccount;

  @Override
  public String info() {
    return null;
  }

  @Override
  public void exec(RSBContext context) throws RSBException {
    // Stored first because fetchOAuthToken and impersonateServiceAccount read this field rather
    // than a parameter.
    this.context = context;
    ConnectionConfig connection = (ConnectionConfig) context.getObject("connection");
    String authScheme = context.getInput("AuthScheme");
    returnServiceAccount = StringUtil.getBooleanValue(context.getInput("ReturnServiceAccount"), false);
    OAuthToken token;

    if (StringUtil.isEqual(authScheme, "AWSWorkloadIdentity")) {
      token = fetchAwsWorkloadToken(context, connection);
    } else if (StringUtil.isEqual(authScheme, "AzureWorkloadIdentity")) {
      token = fetchAzureWorkloadToken(context, connection);
    } else {
      token = fetchOAuthToken(context, connection, authScheme);
    }

    String requestingServiceAccount = connection.getSetting("RequestingServiceAccount");
    if (!StringUtil.isNullOrEmpty(requestingServiceAccount)) {
      // Overwrites the token's value, refresh token and expiry in place.
      impersonateServiceAccount(connection, token, requestingServiceAccount);
    }

    String accessToken = token.getTokenSecret();
    String refreshToken = token.getRefreshToken();
    // The fetch and impersonation steps keep the expiry in seconds in this field; it is -1 when
    // the response had no expires_in.
    int expiresIn = token.getLogLevel();

    SetService_account:
    if (returnServiceAccount && !StringUtil.isNullOrEmpty(serviceAccount)) {
      context.setOutput("service_account", serviceAccount);
    }

    SetAuthToken:
    if (!StringUtil.isNullOrEmpty(accessToken)) {
      context.setOutput("authtoken", accessToken);
    }

    SetRefresh_token:
    if (!StringUtil.isNullOrEmpty(refreshToken)) {
      context.setOutput("refresh_token", refreshToken);
    }

    ExpiresIn:
    if (expiresIn > 0) {
      context.setOutput("expires_in", "" + expiresIn);
    }

    context.pushItem("Google authentication", null);
  }

  /**
   * Client id and secret are optional only for JWT and GCPInstanceAccount. The metadata-server
   * case returns early, so the final empty-token check runs only for JWT.
   */
  private OAuthToken fetchOAuthToken(RSBContext context, ConnectionConfig connection, String authScheme) throws RSBException {
    boolean gcpExpectedAuthenticationSchema = StringUtil.isEqual(authScheme, "GCPInstanceAccount");
    boolean useJWT = StringUtil.getBooleanValue(context.getInput("oauth_use_jwt"), false);
    // Refreshes under OAuthPKCE skip the PKCE setup and the verifier requirement below.
    boolean usePKCE = StringUtil.isEqual(authScheme, "OAuthPKCE") && !StringUtil.isEqual(context.getInput("grant_type"), "REFRESH");

    ValidateAuthSettings:
    if (StringUtil.isNullOrEmpty(context.getInput("client_id")) ||
        StringUtil.isNullOrEmpty(context.getInput("client_secret"))) {
      if (!useJWT && !gcpExpectedAuthenticationSchema) {
        throw ExceptionHelper.newException(ErrorDetail
            .fromMessage("Both the OAuth Client Id and Client Secret must be specified.")
            .category(ErrorCategory.OAUTH)
            .code(196610)
            .build());
      }
    }

    DebugMode:
    if (StringUtil.isDebugMode()) {
      StringUtil.logDebug(context, (String[]) null);
    }

    OAuthToken token = OAuthToken.fromContext(this.context);
    token.setVersion("2.0");
    token.setSuccessMessage("Google Authorization Successful!");
    token.setFailureMessage("Google Authorization Failed!");

    SetHideRequestFromLogFile:
    if (StringUtil.getBooleanValue(context.getInput("hiderequestfromlogfile"), true)) {
      token.setHideRequestFromLogFile(true);
    }

    JWT:
    if (useJWT) {
      // Validity defaults to 60 * 60 = 3600 seconds.
      token.setJwtValidityTime(StringUtil.parseIntOrDefault(context.getInput("jwt_validity_time"), 60 * 60));
      token.setJwtCertStorePassword(context.getInput("jwt_cert_store_password"));
      token.setJwtCertSubject(context.getInput("jwt_cert_subject"));
      token.setJwtSubject(context.getInput("jwt_subject"));

      if (StringUtil.isNullOrEmpty(connection.getSetting("PrivateEndpointNameAccessTokenUrl"))) {
        token.setAccessTokenUrl("https://www.googleapis.com/oauth2/v3/token");
      } else {
        token.setAccessTokenUrl(connection.getSetting("PrivateEndpointNameAccessTokenUrl"));
      }

      SetJWTAudience:
      if (StringUtil.isNullOrEmpty(connection.getSetting("OAuthJWTAudience"))) {
        token.setJwtAudience("https://www.googleapis.com/oauth2/v3/token");
      } else {
        token.setJwtAudience(connection.getSetting("OAuthJWTAudience"));
      }

      token.setJwtSignatureAlgorithm("RSA-SHA256");
      token.setJwtIssuedAt(connection.getIntSetting("OfflineTestJWTTick", 0));

      String scope = context.getInput("scope");
      if (StringUtil.isNullOrEmpty(scope)) {
        scope = connection.getSetting("scope");
      }

      // The impersonation step sends this token as its bearer to the IAM credentials API, so the
      // cloud-platform scope replaces any configured scope.
      if (!StringUtil.isNullOrEmpty(connection.getSetting("RequestingServiceAccount"))) {
        scope = "https://www.googleapis.com/auth/cloud-platform";
      }

      if (!StringUtil.isNullOrEmpty(scope)) {
        token.setJwtScope(scope);
      }

      UseRawCertForJWT:
      if (StringUtil.getBooleanValue(context.getInput("use_google_json_key"), false)) {
        boolean isBlob = StringUtil.isEqual(context.getInput("jwt_cert_store_type"), "PEMKEY_BLOB");
        CertificateJwtSigner certificateJwtSigner = new CertificateJwtSigner(token, context.getInput("jwt_cert_store"), isBlob);
        certificateJwtSigner.sign();
      } else {
        token.setJwtCertStoreType(context.getInput("jwt_cert_store_type"));
        token.setJwtCertStore(context.getInput("jwt_cert_store"));
      }

      SetServiceAccount:
      if (returnServiceAccount) {
        serviceAccount = token.getJwtIssuer();
      }

      AuthSigner.signRequest(token, context, true);
    } else {
      MetadataOrigin:
      if (gcpExpectedAuthenticationSchema) {
        // Asks the metadata server, whose base CloudCredentials may override, with the
        // Metadata-Flavor header; no OAuth exchange happens on this path.
        JsonPath jsonPath = getJson(context, CloudCredentials.metadataEndpoint(connection, null, "http://metadata.google.internal") + "/computeMetadata/v1/instance/service-accounts/default/token", true, "GET");

        jsonPath.selectPath("/json/access_token");
        String accessToken = StringUtil.nullIfEmpty(jsonPath.getSelectedValue(),true);

        jsonPath.selectPath("/json/expires_in");
        String expiresIn = StringUtil.nullIfEmpty(jsonPath.getSelectedValue(), true);

        token.setToken(accessToken);
        // A missing expires_in becomes -1.
        token.setLogLevel(StringUtil.parseIntOrDefault(expiresIn, -1));

        UseMetadataEndpointToRetrieveClientEmail:
        if (returnServiceAccount) {
          // The email arrives as plain text, so it is read with fetchText instead of executeJson
          // and the exchange is closed here.
          HttpExchange exchange = buildRequest(context, CloudCredentials.metadataEndpoint(connection, null, "http://metadata.google.internal") + "/computeMetadata/v1/instance/service-accounts/default/email", true);
          try {
            HttpExecutor executor = new HttpExecutor();
            serviceAccount = executor.fetchText(exchange);
          } finally {
            try {
              exchange.close();
            } catch (Exception ex) {
              // errors on close are ignored
            }
          }
        }
        // Returns before the JWT-only empty-token check.
        return token;
      }

      SetAccessTokenUrl:
      if (StringUtil.isNullOrEmpty(connection.getSetting("PrivateEndpointNameAccessTokenUrl"))) {
        token.setAccessTokenUrl("https://accounts.google.com/o/oauth2/token");
      } else {
        token.setAccessTokenUrl(connection.getSetting("PrivateEndpointNameAccessTokenUrl"));
      }

      // The match ignores case, so 'app' also selects APP; empty input means Web.
      String authmode = StringUtil.defaultIfEmpty(context.getInput("authmode"), "Web").toUpperCase();
      PKCE:
      if (usePKCE) {
        token.setSkipAuthorize(true);
        token.setHashMode("SHA256");
      }

      if (authmode.equals("APP")) {
        AppAuthConfigurator.configure(token, context);

        String callBackUrl = context.getInput("callback_url");
        if (StringUtil.isNullOrEmpty(callBackUrl)) {
          callBackUrl = "http://127.0.0.1/";
        }

        token.setLaunchBrowserCmd(callBackUrl);
        // Mode 1 for the app flow; the web flow below passes 0.
        AuthSigner.authorize(token, context, true, 1);
      } else {
        token.setVerifier(context.getInput("code"));
        token.setRefreshToken(context.getInput("refreshToken"));
        token.setLaunchBrowserCmd(context.getInput("redirect_uri"));

        AddPKCEVerifier:
        if (usePKCE) {
          // The verifier travels in the token's request body and must be present.
          token.setRequestBody(context.getInput("PKCEVerifier"));
          if (StringUtil.isNullOrEmpty(token.getRequestBody())) {
            throw ExceptionHelper.newException(
                ErrorDetail
                    .fromMessage("A PKCEVerifier is required when calling the GetOAuthAccessToken procedure with the OAuthPKCE AuthScheme.")
                    .category(ErrorCategory.OAUTH)
                    .build());
          }
        }

        AuthSigner.authorize(token, context, true, 0);
      }
    }

    ValidateToken:
    if (StringUtil.isNullOrEmpty(token.getTokenSecret()) && useJWT) {
      throw ExceptionHelper.newException(ErrorDetail
          .fromMessage("No access token received. Check that your scopes correct and space-separated. Current scopes: '{0}'", new Object[]{token.getJwtScope()})
          .category(ErrorCategory.OAUTH)
          .code(196612)
          .build());
    }

    return token;
  }

  /**
   * Builds the description of a signed AWS STS GetCallerIdentity request as the subject token.
   * When the config needs temporary credentials, a role is first assumed with the original
   * credentials, and the credentials applied next sign the request.
   */
  private OAuthToken fetchAwsWorkloadToken(RSBContext context, ConnectionConfig connection) throws RSBException {
    String workloadProjectId = ConfigParser.readString(connection, "WorkloadProjectId");
    String workloadPoolId = ConfigParser.readString(connection, "WorkloadPoolId");
    String workloadProviderId = ConfigParser.readString(connection, "WorkloadProviderId");
    ConfigParser.requireSetting(connection, "AWSWorkloadIdentityConfig");

    // Each ID is URL-encoded before insertion; the same audience is signed as a header and sent to
    // STS.
    String audience = StringUtil.format("//iam.googleapis.com/projects/{0}/locations/global/workloadIdentityPools/{1}/providers/{2}",
        new String[]{StringUtil.urlEncode(workloadProjectId),
        StringUtil.urlEncode(workloadPoolId),
        StringUtil.urlEncode(workloadProviderId)});
    RSBItem inputRoot = context.createItem();
    WorkloadIdentitySettings workloadSettings;
    try {
      workloadSettings = new WorkloadIdentitySettings(connection, "AWSWorkloadIdentityConfig");
    } catch (Exception ex) {
      throw ExceptionHelper.wrapException(ex, new ErrorDetail.Builder()
          .message("Could not parse AWSWorkloadIdentityConfig: " + StringUtil.describeException(ex))
          .build());
    }

    ResolveBaseCredentialsForImpersonation:
    if (AwsCredentialUtils.needsTemporaryCredentials(workloadSettings)) {
      inputRoot.setAttr("UseOriginalCredentials", "true");
      AwsCredentialUtils.applyCredentials(inputRoot, workloadSettings);
      AwsCredentialUtils.assumeRoleFromConfig(context, (Connection2) connection, inputRoot, false);
    }

    // Reset before the credentials are applied again; the signing below reads AccessKey, SecretKey
    // and SecurityToken from this item.
    inputRoot.setAttr("UseOriginalCredentials", "false");
    AwsCredentialUtils.applyCredentials(inputRoot, workloadSettings);
    String timestampOverride = connection.getSetting("OfflineTestAWSSignatureTimestamp");
    Clock timestamp;
    // OfflineTestAWSSignatureTimestamp fixes the signing time; otherwise the current UTC time is
    // used.
    if (!StringUtil.isNullOrEmpty(timestampOverride)) {
      timestamp = Clock.parse(timestampOverride).toUtc();
    } else {
      timestamp = Clock.now().toUtc();
    }

    Hashtable<String, String> headers = new Hashtable<String, String>();
    // us-east-1 when no region is configured.
    String region = StringUtil.defaultIfEmpty(StsCredentialsBase.getRegion(inputRoot), "us-east-1");
    String stsEndpoint = StsCredentialsBase.getStsEndpoint(inputRoot, region);
    String host;

    try {
      host = new UrlUtils(stsEndpoint).getHost();
    } catch (Exception ex) {
      throw ExceptionHelper.wrapException(ex, new ErrorDetail.Builder()
          .message("Could not determine host of STS URL [" + stsEndpoint + "]: " + StringUtil.describeException(ex))
          .build());
    }

    headers.put("host", host);
    headers.put("x-amz-date", timestamp.format("yyyyMMdd'T'HHmmssZ"));
    headers.put("x-goog-cloud-target-resource", audience);
    String securityToken = inputRoot.getAttr("SecurityToken");


    if (!StringUtil.isNullOrEmpty(securityToken)) {
      headers.put("x-amz-security-token", securityToken);
    }

    String requestBody = "";
    String requestUrl = stsEndpoint + "?Action=GetCallerIdentity&Version=2011-06-15";
    // The signature covers the raw security-token header value; it is URL-encoded only afterwards,
    // so encoding it earlier would change what is signed.
    headers.put("Authorization", RegionUtils.buildAuthorizationHeader(
        "sts",
        inputRoot.getAttr("AccessKey"),
        inputRoot.getAttr("SecretKey"),
        timestamp,
        region,
        "POST",
        requestUrl,
        requestBody,
        headers));

    if (headers.containsKey("x-amz-security-token")) {
      headers.put("x-amz-security-token", StringUtil.urlEncode(securityToken));
    }

    XPathBuilder xB = new XPathBuilder();
    xB.setPretty(false);

    String[] headerKeys;
    xB.addValue("/json/url", requestUrl, XmlConstants.TYPE_STRING);
    xB.addValue("/json/method", "POST", XmlConstants.TYPE_STRING);
    headerKeys = StringUtil.keysOf(headers);
    // The headers become an indexed list of key/value pairs, in the order keysOf returns.
    for (int i = 0; i < headerKeys.length; i++) {
      xB.addValue("/json/headers[" + i + "]/key", headerKeys[i], XmlConstants.TYPE_STRING);
      xB.addValue("/json/headers[" + i + "]/value", headers.get(headerKeys[i]), XmlConstants.TYPE_STRING);
    }

    return exchangeStsToken(context, connection, audience, xB.toString(), "urn:ietf:params:aws:token-type:aws4_request");
  }

  /**
   * The Scope setting holds the audience plus /.default only while the Azure JWT is built;
   * afterwards it is set to the cloud-platform scope.
   */
  private OAuthToken fetchAzureWorkloadToken(RSBContext context, ConnectionConfig connection) throws RSBException {
    String workloadProjectId = ConfigParser.readString(connection, "WorkloadProjectId");
    String workloadPoolId = ConfigParser.readString(connection, "WorkloadPoolId");
    String workloadProviderId = ConfigParser.readString(connection, "WorkloadProviderId");
    ConfigParser.requireSetting(connection, "AzureWorkloadIdentityConfig");

    String audience = StringUtil.format("//iam.googleapis.com/projects/{0}/locations/global/workloadIdentityPools/{1}/providers/{2}",
        new String[]{StringUtil.urlEncode(workloadProjectId),
        StringUtil.urlEncode(workloadPoolId),
        StringUtil.urlEncode(workloadProviderId)});

    WorkloadIdentitySettings workloadSettings;
    try {
      workloadSettings = new WorkloadIdentitySettings(connection, "AzureWorkloadIdentityConfig");
    } catch (Exception ex) {
      throw ExceptionHelper.wrapException(ex, new ErrorDetail.Builder()
          .message("Could not parse AzureWorkloadIdentityConfig: " + StringUtil.describeException(ex))
          .build());
    }

    workloadSettings.setSetting("Scope", audience + "/.default");

    AzureTokenBuilder azureTokenBuilder = new AzureTokenBuilder();
    String jwtToken = azureTokenBuilder.buildJwt(workloadSettings, context);

    workloadSettings.setSetting("Scope", "https://www.googleapis.com/auth/cloud-platform");

    return exchangeStsToken(context, connection, audience, jwtToken, "urn:ietf:params:oauth:token-type:jwt");
  }

  /**
   * Sends every parameter in the query string of a POST. The returned token is new and carries
   * only the access token and the expiry, -1 when absent.
   */
  private OAuthToken exchangeStsToken(RSBContext context, ConnectionConfig connection, String audience, String subjectToken, String subjectTokenType) throws RSBException {
    OAuthToken badToken = new OAuthToken();
    String stsUrl = "https://sts.googleapis.com/v1/token";
    // A private endpoint replaces the host part, and /v1/token is appended to it.
    if (!StringUtil.isNullOrEmpty(connection.getSetting("PrivateEndpointNameSts"))) {
      String privateEndpointNameSts = connection.getSetting("PrivateEndpointNameSts");
      stsUrl = privateEndpointNameSts + "/v1/token";
    }
    StringBuilder urlBuilder = new StringBuilder(stsUrl);
    String scope;
    // Impersonation forces cloud-platform. Otherwise the connection scope takes precedence over
    // the scope input, the reverse of the order in the JWT path.
    if (!StringUtil.isNullOrEmpty(connection.getSetting("RequestingServiceAccount"))) {
      scope = "https://www.googleapis.com/auth/cloud-platform";
    } else {
      scope = connection.getSetting("scope");
      if (StringUtil.isNullOrEmpty(scope)) {
        scope = context.getInput("scope");
      }
    }
    urlBuilder
        .append("?audience=").append(StringUtil.urlEncode(audience))
        .append("&grant_type=").append("urn:ietf:params:oauth:grant-type:token-exchange")
        .append("&requested_token_type=").append("urn:ietf:params:oauth:token-type:access_token")
        .append("&subject_token_type=").append(StringUtil.urlEncode(subjectTokenType))
        .append("&scope=").append(StringUtil.urlEncode(scope))
        .append("&subject_token=").append(StringUtil.urlEncode(subjectToken));

    JsonPath jsonPath = getJson(context, urlBuilder.toString(), false, "POST");
    jsonPath.selectPath("/json/access_token");
    String accessToken = StringUtil.nullIfEmpty(jsonPath.getSelectedValue(), true);

    jsonPath.selectPath("/json/expires_in");
    String expiresIn = StringUtil.nullIfEmpty(jsonPath.getSelectedValue(), true);

    badToken.setToken(accessToken);
    badToken.setLogLevel(StringUtil.parseIntOrDefault(expiresIn, -1));
    return badToken;
  }
  
  /**
   * Exchanges the current token for one belonging to requestingServiceAccount. The space-separated
   * DelegatedServiceAccounts become the delegation chain and the space-separated scope input
   * becomes the scope list.
   */
  private void impersonateServiceAccount(ConnectionConfig connection, OAuthToken token, String requestingServiceAccount) throws RSBException {
    if (returnServiceAccount) {
      serviceAccount = requestingServiceAccount;
    }

    String[] scopes = StringUtil.split(context.getInput("scope"), " ");

    XPathBuilder xb = new XPathBuilder();

    String tmpDelegatedServiceAccounts = connection.getSetting("DelegatedServiceAccounts");
    if (!StringUtil.isNullOrEmpty(tmpDelegatedServiceAccounts)) {
      String[] delegatedServiceAccounts = StringUtil.split(tmpDelegatedServiceAccounts, " ");
      for (int i = 0; i < delegatedServiceAccounts.length; i++) {
        xb.addValue("/root/delegates[" + i + "]", "projects/-/serviceAccounts/" + delegatedServiceAccounts[i], XmlConstants.TYPE_STRING);
      }
    }

    for (int i = 0; i < scopes.length; i++) {
      xb.addValue("/root/scope[" + i + "]", scopes[i], XmlConstants.TYPE_STRING);
    }

    HttpRequestSettings settings = new HttpRequestSettings(context.getInputItem(), ConfigParser.createTransport(context));
    String requestUrl = "https://iamcredentials.googleapis.com/v1/projects/-/serviceAccounts/" + StringUtil.urlEncode(requestingServiceAccount) + ":generateAccessToken";
    settings.setUrl(requestUrl);
    settings.setContentType("application/json");
    settings.setAccept("application/json");
    settings.setGzipResponse(true);
    settings.setSensitiveResponseAttributes("accessToken");
    // The bearer is the token exec obtained in the first step.
    settings.setAuthorization("Bearer " + token.getTokenSecret());

    HttpExchange request = new HttpExchange(settings, true);
    request.setBody(xb.toString());
    JsonPath jsonPath = executeJson(request, "POST");

    jsonPath.selectPath("/json/accessToken");
    String accessToken = StringUtil.nullIfEmpty(jsonPath.getSelectedValue(),true);

    jsonPath.selectPath("/json/expireTime");
    String expireTime = StringUtil.nullIfEmpty(jsonPath.getSelectedValue(), true);

    // expireTime is absolute, so the lifetime is its distance from now; an expiry one hour ahead
    // gives 3600 seconds.
    long expireSeconds = (Clock.parse(expireTime).getTimeInMillis() - Clock.now().getTimeInMillis()) / 1000L;
    token.setToken(accessToken);
    // Only accessToken and expireTime are taken from the response, so the earlier refresh token is
    // cleared.
    token.setRefreshToken("");
    token.setLogLevel((int) expireSeconds);
    
    // The raw expiry timestamp is output as well as the seconds count.
    context.setOutput("expireTime", expireTime);
  }

  private JsonPath getJson(RSBContext context, String url, boolean addMetadataHeader, String verb) throws RSBException {
    HttpExchange exchange = buildRequest(context, url, addMetadataHeader);
    return executeJson(exchange, verb);
  }

  private HttpExchange buildRequest(RSBContext context, String url, boolean addMetadataHeader) throws RSBException {
    HttpRequestSettings settings = new HttpRequestSettings(context.getInputItem(), ConfigParser.createTransport(context));
    settings.setUrl(url);
    settings.setContentType("application/json");
    settings.setAccept("application/json");
    settings.setGzipResponse(true);
    // These response fields are marked sensitive.
    settings.setSensitiveResponseAttributes("access_token,refresh_token");
    if (addMetadataHeader) {
      // The GCP metadata server requires this header.
      settings.setHeader("Metadata-Flavor", "Google");
    }
    HttpExchange exchange = new HttpExchange(settings, true);
    return exchange;
  }

  /**
   * Runs the request with the given verb, parses the body leniently and always closes the
   * exchange. Close errors are dropped so they cannot replace the result or an earlier exception.
   */
  private JsonPath executeJson(HttpExchange exchange, String verb) throws RSBException {
    try {
      HttpExecutor executor = new HttpExecutor();
      String bodyString = executor.execute(exchange, verb);

      JsonPath jsonPath = new JsonPath();
      jsonPath.setLenient(true);
      jsonPath.setBody(bodyString);

      jsonPath.parse();
      return jsonPath;
    } finally {
      try {
        exchange.close();
      } catch (Exception ex) {
        // errors on close are ignored
      }
    }
  }
}
