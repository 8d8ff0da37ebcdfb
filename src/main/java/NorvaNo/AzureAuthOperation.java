/*
 * Builds and runs OAuth token requests for the Azure authentication schemes named in the
 * connection settings. authenticate and getAccessToken both hand off to fetchAccessToken.
 * authenticate passes a true skip flag, so the request is only run and null comes back.
 * getAccessToken passes false and gets the OAuthAccessToken attribute of the first result row.
 * fetchAccessToken picks a path from the "authscheme" setting and fills an RSBItem with the
 * attributes that request needs. addJwtParams adds certificate-signed client assertion attributes
 * to that same item. exec does nothing and info returns an empty string.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class AzureAuthOperation implements RSBOperation {

	/* (non-Javadoc)
	 * @see rssbus.RSBOperation#exec(rssbus.RSBContext)
	 */
	@Override
	public void exec(RSBContext context) throws RSBException {
	}

	/* (non-Javadoc)
	 * @see rssbus.RSBOperation#info()
	 */
	@Override
	public String info() {
		return "";
	}


	/**
	 * Reads the connection settings from the context object stored under "connection". It works on
	 * a new ConnectionSettings built from them, so the context's object is only read.
	 */
	public void authenticate(RSBContext context, AzureSettings azureSettings) throws RSBException {
	    RSBItem item = azureSettings.createItem(context);

	    ConnectionSettings connectionSettings = (ConnectionSettings)context.getObject("connection");

	    String resource = getResourceName(connectionSettings, azureSettings);

	    ConnectionSettings settings = new ConnectionSettings(connectionSettings);

	    // True means fetchAccessToken runs the token operation through context.call and returns
	    // null without reading any result rows.
	    boolean skipAccessToken=true;
	    fetchAccessToken(context,azureSettings, item, settings, resource,skipAccessToken);
	}

	/**
	 * Returns the access token only when skipAccessToken is false. On that path it throws when no
	 * result row comes back. When skipAccessToken is true it returns null after running the
	 * request. Every path writes attributes into args.
	 */
	public String fetchAccessToken(
			RSBContext context, AzureSettings azureSettings, RSBItem args, ConnectionSettings settings, String resource, boolean skipAccessToken
	) throws RSBException {
	    String authScheme = settings.get("authscheme");
	    // There are three branches. AzureMSI goes to AzureMsiOperation. AzureServicePrincipal or
	    // AzureServicePrincipalCert with an empty tenant setting falls to the final else and
	    // throws, because && binds tighter than || in that condition. Every other scheme, and
	    // either service-principal scheme with a tenant, builds an AzureOAuthRequest.
	    if (StringUtil.equalsIgnoreCase(authScheme, "AzureMSI")) {
	        args.setAttr("Resource", resource);

	        if (skipAccessToken) {
	            context.call(new AzureMsiOperation(), args);
	            return null;
	        }

	        RSBItem[] resultSet = context.getFeed(new AzureMsiOperation(), args);

	        if (resultSet.length > 0) {
	            return resultSet[0].getAttr("OAuthAccessToken");
	        }

	        throw ExceptionHelper.newException(new ErrorDetail.Builder()
	            .message("Unable to retrieve access token.")
	            .category(ErrorCategory.OAUTH)
	            .code(196612)
	            .build()
	        );
	    }else if (!StringUtil.equalsIgnoreCase("AzureServicePrincipal", authScheme) && !StringUtil.equalsIgnoreCase("AzureServicePrincipalCert", authScheme)
	            || !StringUtil.isNullOrEmpty(settings.get(AzureOAuthRequest.TENANT_PROPERTY))) {
	        // The grant type in args wins. The OAuthGrantType setting is used only when the args
	        // value is null or empty.
	        String grantType = args.getAttr("GrantType");
	        if (StringUtil.isNullOrEmpty(grantType)) {
	            grantType = settings.get("OAuthGrantType");
	        }

	        // Every grant type except REFRESH sends a lowercased prompt parameter,
	        // "select_account" when args has none. An args prompt of "Consent" is sent as
	        // "consent".
	        if (!StringUtil.equalsIgnoreCase(grantType, "REFRESH")) {
	            String prompt = args.getAttr("prompt");
	            if (StringUtil.isNullOrEmpty(prompt)) {
	                prompt = "select_account";
	            }

	            args.setAttr("param:prompt", prompt.toLowerCase());
	        }

	        // Only schemes other than the two service-principal ones can reach this check, since
	        // those already threw above when the tenant is empty.
	        if (StringUtil.equalsIgnoreCase(grantType, "CLIENT") && StringUtil.isNullOrEmpty(settings.get(AzureOAuthRequest.TENANT_PROPERTY))) {
	            throw ExceptionHelper.newException(new ErrorDetail.Builder()
	                .formatMessage("When using CLIENT OAuthGrantType, the {0} must be specified!", new Object[]{AzureOAuthRequest.TENANT_PROPERTY})
	                .category(ErrorCategory.OAUTH)
	                .code(196611)
	                .build()
	            );
	        }
	        AzureOAuthRequest request = new AzureOAuthRequest(resource, args);

	        // CLIENT, SAML_1 and password keep the caller's client id. SAML_1 and password fall
	        // back to the public client id when neither args nor settings has one. Every other
	        // grant type, including an empty one, gets the default client id and secret on the
	        // request.
	        if (!StringUtil.isNullOrEmpty(grantType)
	                && (StringUtil.equalsIgnoreCase(grantType, "CLIENT") || StringUtil.equalsIgnoreCase(grantType, "SAML_1") || StringUtil.equalsIgnoreCase(grantType, "password"))) {
	            if ((StringUtil.equalsIgnoreCase(grantType, "SAML_1") || StringUtil.equalsIgnoreCase(grantType, "password"))
	                    && StringUtil.isNullOrEmpty(args.getAttr("oauthclientid")) && StringUtil.isNullOrEmpty(settings.get("oauthclientid"))) {
	                args.setAttr("oauthclientid", azureSettings.getPublicClientId());
	            }
	        }else {
	            request.defaultClientId = azureSettings.getDefaultClientId();
	            request.defaultClientSecret = azureSettings.getDefaultClientSecret();
	        }

	        // The first callback attribute is parsed with the second as its default, and false is
	        // the default for that one.
	        request.useCallback = StringUtil.toBoolean(args.getAttr("iscdataapp"), StringUtil.toBoolean(args.getAttr("UseCDataCallback"), false));

	        // SAML_1 first copies user and password from settings into args where args lacks them.
	        // It then trades them for a WS-Trust assertion, which goes out encoded as the verifier
	        // attribute.
	        if (StringUtil.equalsIgnoreCase(grantType, "SAML_1")) {
	            if (StringUtil.isNullOrEmpty(args.getAttr("user")) && !StringUtil.isNullOrEmpty(settings.get("user"))) {
	                args.setAttr("user", settings.get("user"));
	            }

	            if (StringUtil.isNullOrEmpty(args.getAttr("password")) && !StringUtil.isNullOrEmpty(settings.get("password"))) {
	                args.setAttr("password", settings.get("password"));
	            }
	            String assertion =  WsTrustClient.issueToken(
	                args,
	                args,
	                settings
	            );

	            if (StringUtil.isNullOrEmpty(assertion)) {
	                throw ExceptionHelper.newException(new ErrorDetail.Builder()
	                    .message("Failed to get ws-trust assertion.")
	                    .category(ErrorCategory.OAUTH)
	                    .code(196612)
	                    .build()
	                );
	            }

	            args.setAttr("verifier", StringUtil.encode(assertion));
	        }

	        // These must be copied into args before addJwtParams runs, because in offline mode it
	        // reads the not-before time from args rather than from settings.
	        args.setAttr("OAuthJWTNotBeforeTime", settings.get("OAuthJWTNotBeforeTime"));
	        args.setAttr("OAuthJWTIssuedAt", settings.get("OAuthJWTIssuedAt"));
	        args.setAttr("OAuthJWTExpiration", settings.get("OAuthJWTExpiration"));

	        // OAUTHJWT and AzureServicePrincipalCert always get JWT parameters. The schemes in the
	        // list get them only when an oauthjwtcert setting is present, since the && binds only
	        // to the containsIgnoreCase test.
	        if (StringUtil.equalsIgnoreCase(authScheme, "OAUTHJWT") || StringUtil.equalsIgnoreCase(authScheme, "AzureServicePrincipalCert")
	                || StringUtil.containsIgnoreCase(new String[]{"AzureServicePrincipal", "AzureAd", "oauth", "auto", "AzureADOpenID"}, authScheme)
	                && !StringUtil.isNullOrEmpty(settings.get("oauthjwtcert"))) {
	            addJwtParams(settings, args);
	        }

	        // Only the token-returning path calls configure with the settings before executing. It
	        // uses executeFeed so the first result row can be read.
	        if (skipAccessToken) {
	            request.execute(context, args);
	        }else {
	            request.configure(settings);

	            RSBItem[] resultSet = request.executeFeed(context, args);
	            if (resultSet.length > 0) {
	                return resultSet[0].getAttr("OAuthAccessToken");
	            }
	            throw ExceptionHelper.newException(new ErrorDetail.Builder()
	                .message("Unable to retrieve access token.")
	                .category(ErrorCategory.OAUTH)
	                .code(196612)
	                .build()
	            );
	        }
	    }else {
	        // Reached only for AzureServicePrincipal or AzureServicePrincipalCert when the tenant
	        // setting is empty.
	        throw ExceptionHelper.newException(new ErrorDetail.Builder()
	            .formatMessage("When connecting with {0} Authentication, the {1} must be specified!", authScheme, AzureOAuthRequest.TENANT_PROPERTY)
	            .category(ErrorCategory.OAUTH)
	            .code(196611)
	            .build()
	        );
	    }
	    // Reached only on the skip path of the OAuth branch, after request.execute.
	    return null;
	}

	/**
	 * Uses a fresh item and AzureSettings loaded from the given settings. The resource comes from
	 * the AzureResource setting rather than from getResourceName.
	 */
	public String getAccessToken( ConnectionSettings settings, RSBContext context) throws RSBException {
		RSBItem args = context.createItem();
	    AzureSettings azureSettings = new AzureSettings();

	    azureSettings.load(context, args, settings);

	    String resource = settings.get("AzureResource");

	    boolean skipAccessToken = false;
	    return fetchAccessToken(context, azureSettings, args, settings, resource, skipAccessToken);
	}

	/**
	 * Adds the attributes that describe an RS256-signed client assertion. The issuer, subject
	 * claim and client_id all come from OAuthJWTIssuer, or from oauthclientid when that is empty.
	 * It throws when the grant type or scheme cannot use a certificate, or when no tenant is set.
	 */
	private static void addJwtParams(ConnectionSettings settings, RSBItem args) throws RSBException {
	    String clientId = StringUtil.defaultIfEmpty(settings.get("OAuthJWTIssuer"), settings.get("oauthclientid"));

	    String authScheme = settings.get("authscheme");

	    // A set HTTPTestFile or GenerateHTTPTestFile switches to fixed claim values. The
	    // not-before time then comes from args and the jti from a constant, so repeated runs give
	    // identical claims.
	    boolean isOffline = !StringUtil.isNullOrEmpty(settings.get("HTTPTestFile")) || !StringUtil.isNullOrEmpty(settings.get("GenerateHTTPTestFile"));

	    args.setAttr("jwt_signature_algorithm", "RS256");

	    args.setAttr("jwt_extraHeaderParams", "x5t");

	    args.setAttr("jwt_extraHeaderParamsValue", AzureSettings.getCertificateThumbprint(settings));

	    String notBefore;
	    if (isOffline) {
	        notBefore = args.getAttr("OAuthJWTNotBeforeTime");
	    }else {
	        // Converts epoch milliseconds to whole seconds by integer division, so 5123 ms becomes
	        // "5".
	        notBefore = (Clock.now().getTimeInMillis() / 1000L) + "";
	    }

	    // Extra claims are stored as name/value pairs under matching indexes: 0 for nbf, 1 for
	    // jti, 2 for sub.
	    args.setAttr("jwt_extraClaimParams", "nbf", 0);
	    args.setAttr("jwt_extraClaimParamsValue", notBefore, 0);

	    String jwtId;
	    if (isOffline) {
	        jwtId = "offline-test-guid";
	    }else {
	        jwtId = StringUtil.newGuid();
	    }
	    args.setAttr("jwt_extraClaimParams", "jti", 1);
	    args.setAttr("jwt_extraClaimParamsValue", jwtId, 1);

	    args.setAttr("jwt_extraClaimParams", "sub", 2);
	    args.setAttr("jwt_extraClaimParamsValue", clientId, 2);

	    args.setAttr("jwt_assertion_name", "client_assertion");

	    args.setAttr("jwt_cert_subject", StringUtil.defaultIfEmpty(settings.get("OAuthJWTSubject"), "*"));

	    args.setAttr("jwt_issuer", clientId);

	    args.setAttr("param:client_id", clientId);

	    args.setAttr("param:client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");

	    String grantType = StringUtil.defaultIfEmpty(args.getAttr("GrantType"), settings.get("oauthgranttype"));
	    // CLIENT, or a service-principal or OAuthJWT scheme, selects client_credentials. CODE or
	    // AzureAD throws. Any other grant type leaves grant_type unset here.
	    if (StringUtil.equalsIgnoreCase(grantType, "CLIENT")
	            || StringUtil.containsIgnoreCase(new String[]{"AzureServicePrincipal", "AzureServicePrincipalCert", "OAuthJWT"}, authScheme)) {
	        args.setAttr("param:grant_type", "client_credentials");

	    }else if (StringUtil.equalsIgnoreCase(grantType, "CODE") || StringUtil.equalsIgnoreCase(authScheme, "AzureAD")) {
	        throw ExceptionHelper.newException(new ErrorDetail.Builder()
	            .message("Azure AD certificate authentication is not supported for Authorization Code grant type. "+
	                "Set AuthScheme to AzureServicePrincipalCert to use certificate authentication with the Client Credentials grant type.")
	            .category(ErrorCategory.OAUTH)
	            .code(327683)
	            .build()
	        );
	    }

	    // The tenant is checked after the grant-type attributes are already written, so a failure
	    // here leaves them in args.
	    String tenant = settings.get(AzureOAuthRequest.TENANT_PROPERTY);
	    
	    if (StringUtil.isNullOrEmpty(tenant)) {
	        throw ExceptionHelper.newException(new ErrorDetail.Builder()
	            .message("When connecting with Azure AD Certificate Authentication, the AzureTenant must be specified!")
	            .category(ErrorCategory.OAUTH)
	            .code(196611)
	            .build()
	        );
	    }

	    // The audience is the token URL for the environment (GLOBAL when unset) and the tenant. It
	    // uses endpoint version 2 only when OAuthEndpointVersion is exactly "2.0", ignoring case,
	    // and version 1 otherwise.
	    String environment = StringUtil.defaultIfEmpty(settings.get("AzureEnvironment"), "GLOBAL");
	    args.setAttr("jwt_audience", AzureEndpoints.getTokenUrl(environment, tenant, StringUtil.equalsIgnoreCase(args.getAttr("OAuthEndpointVersion"), "2.0") ? 2 : 1));
	}

	public String getResourceName(ConnectionSettings settings, AzureSettings azureSettings) {
	    return azureSettings.getResource();
	}

}
