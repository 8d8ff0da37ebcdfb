/*
 * Adapts an OAuthClient to the connector's settings. An OAuthSettings object holds the configured
 * values; applySettings copies them into the client, fetches a token and writes the resulting
 * token state back. Property requests pass through isOAuthProperty and handleProperty, which read
 * or write client options by name and hand unknown names to the superclass. reset clears both the
 * settings and the client, and setCredentials calls it first, so the settings start fresh. Log
 * output goes to a Transport when one was given, prefixed with [OAuth], else to the superclass.
 */
package NorvaNo;

/**
 * Handles OAuth2 functionality for the authentications of the connector.
 */
public class OAuthAuthenticator extends OAuthClient  {

	/**
	 * Created with this authenticator as its owner; reset clears it but never replaces it.
	 */
	private OAuthSettings authConfig;
	/**
	 * Exposed through the OAuthAutomaticRefresh property; the constructor and reset both set it to
	 * true.
	 */
	private boolean automaticRefresh = true;
	/**
	 * Empty until applySettings succeeds and again after reset; after applySettings it always
	 * carries the Bearer prefix.
	 */
	private String accessToken;
	/**
	 * Passed to fetchAccessToken; reset sets it back to false.
	 */
	private boolean forceRefresh = false;
	/**
	 * Null unless the log hook given to the constructor is a Transport.
	 */
	private Transport logger;

	/**
	 * These four certificate fields are combined into a CertificateInfo only when
	 * OAuthWebServerCertSubject is set.
	 */
	private int certStoreType = 0;
	private byte[] certStore = EMPTY_BYTES;
	private String certStorePassword = "";
	private String certSubject = "";

	public OAuthAuthenticator(Object owner, Object httpHook, Object logHook) {
		super(owner, httpHook);

		// Any other log hook, including null, is ignored, and logging falls back to the
		// superclass.
		if (logHook instanceof Transport) {
			this.logger = (Transport) logHook;
		}
		
		this.accessToken = "";
		this.authConfig = new OAuthSettings(this);
		this.automaticRefresh = true;
	}

	public void setCredentials(String oauthServer, String clientId, String scope) {
		// Clears everything first, so a new server, client id and scope never mix with earlier
		// tokens held in the settings.
		this.reset();

		this.authConfig.setServerUrl(oauthServer);
		this.authConfig.setClientId(clientId);
		this.authConfig.setScope(scope);
	}

	public boolean isAccessTokenSet() {
		// Checks the settings object, not the accessToken field, so it reflects a configured token
		// even before applySettings runs.
		return !ByteUtils.isEmpty(this.authConfig.getAccessToken());
	}

	public boolean isAutomaticRefresh() {
		return automaticRefresh;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public OAuthSettings getAuthConfig() {
		return authConfig;
	}

	@Override
	public void reset() {
		this.authConfig.clear();
		this.automaticRefresh = true;
		this.forceRefresh = false;
		this.accessToken = "";
		super.reset();
		// Applied after super.reset(), so PKCE is on with challenge encoding 2 once reset returns.
		this.setUsePkce(true);
		this.setPkceChallengeEncoding(2);
	}

	public void applySettings(boolean throwOnFailure) {

		// Offline access is requested in one of three ways: mode 0 adds token_access_type=offline,
		// mode 1 adds access_type=offline, and mode 2 puts offline_access into the scope. Any
		// other mode adds nothing.
		if(this.authConfig.isOfflineAccess()){
			int tokenLocation = this.authConfig.getOfflineAccessMode();
			if(tokenLocation == 0){
				addParam("token_access_type", "offline");
			}else if(tokenLocation == 1){
				addParam("access_type", "offline");
			}else if(tokenLocation == 2){
				String scope = this.authConfig.getScope();
				// Prefixed only when missing, so repeated calls do not keep growing the scope;
				// e.g. read becomes offline_access read.
				if(!scope.contains("offline_access")){
					String newScope = "offline_access " + scope;
					this.authConfig.setScope(newScope);
				}
            }
        }

		// Configure the OAuth handler.
		this.setThrowOnFailure(throwOnFailure);
		// Runs after the offline-access step, so setScope picks up any scope that step rewrote.
		this.setGrantType(this.authConfig.getGrantType());
		this.setScope(this.authConfig.getScope());
		this.setAccessToken(this.authConfig.getAccessToken());
		this.setClientId(this.authConfig.getClientId());
		// The cached token is applied after the configured one, so it is the value in effect.
		this.setAccessToken(this.authConfig.getCachedToken());
		this.setClientSecret(this.authConfig.getClientSecret());
		this.setAuthorizationUrl(this.authConfig.getAuthorizationUrl());
		this.setTokenUrl(this.authConfig.getTokenUrl());
		this.setReturnUrl(this.authConfig.getReturnUrl());
		this.setRefreshToken(this.authConfig.getRefreshToken());
		this.setAuthorizationCode(this.authConfig.getAuthorizationCode());

		try {
			// Every client option above must be set before this call, which uses them to obtain
			// the token.
			this.accessToken = this.fetchAccessToken(this.forceRefresh);
		}catch(ZlibFormatException ex) {
			// Error 816 is reported as 701 when throwOnFailure is not set.
			if(!throwOnFailure && ex.getCode()==816){
				// Only code 816 in non-throwing mode is remapped; every other failure propagates
				// unchanged.
				throw new ZlibFormatException(701, "Access token is not set or expired.");
			}else{
				throw ex;
			}
		}

		// Adds the prefix once: abc becomes Bearer abc, and a value already starting with Bearer
		// is kept as is.
		if (!this.accessToken.startsWith("Bearer ")) {
			this.accessToken = "Bearer " + this.accessToken;
		}

		// Update the configuration so the latest values are persisted.
		this.authConfig.setCurrentToken(this.getCurrentToken());
		// Written back after the fetch, so a refreshed refresh token and its timestamp replace the
		// old ones in the settings.
		this.authConfig.setRefreshToken(this.getRefreshToken());
		this.authConfig.setTokenTimestamp(this.getTokenTimestamp());
	}

	/**
	 * Matches exactly the names that handleProperty handles itself; any other name returns false.
	 */
	public boolean isOAuthProperty(PropertyRequest propertyInfo) {
		// Handle all of the necessary property processing.
		if (propertyInfo.is("OAuthAccessTokenExpiration")
					|| propertyInfo.is("OAuthAuthorizationTokenType")
					|| propertyInfo.is("OAuthAutomaticRefresh")
					|| propertyInfo.is("OAuthBrowserResponseTimeout")
					|| propertyInfo.is("OAuthIncludeEmptyRedirectURI")
					|| propertyInfo.is("OAuthJWTPayload")
					|| propertyInfo.is("OAuthJWTXPath")
					|| propertyInfo.is("OAuthJWTXText")
					|| propertyInfo.is("OAuthJWTXChildCount")
					|| propertyInfo.is("OAuthJWTXChildName")
					|| propertyInfo.is("OAuthJWTXChildXText")
					|| propertyInfo.is("OAuthJWTXElement")
					|| propertyInfo.is("OAuthJWTXParent")
					|| propertyInfo.is("OAuthJWTXSubTree")
					|| propertyInfo.is("OAuthParamCount")
					|| propertyInfo.is("OAuthParamName")
					|| propertyInfo.is("OAuthParamValue")
					|| propertyInfo.is("OAuthPasswordGrantUsername")
					|| propertyInfo.is("OAuthPKCEChallengeEncoding")
					|| propertyInfo.is("OAuthReUseWebServer")
					|| propertyInfo.is("OAuthUsePKCE")
					|| propertyInfo.is("OAuthWebServerFailedResponse")
					|| propertyInfo.is("OAuthWebServerHost")
					|| propertyInfo.is("OAuthWebServerPort")
					|| propertyInfo.is("OAuthWebServerResponse")
					|| propertyInfo.is("OAuthWebServerCertStore")
					|| propertyInfo.is("OAuthWebServerCertStorePassword")
					|| propertyInfo.is("OAuthWebServerCertStoreType")
					|| propertyInfo.is("OAuthWebServerCertSubject")
					|| propertyInfo.is("OAuthWebServerSSLEnabled")
					|| propertyInfo.is("OAuthWebServerActive")
					|| propertyInfo.is("OAuthSSLProvider")
					|| propertyInfo.is("OAuthTransferredRequest")
					|| propertyInfo.is("OAuthTimeout")) {
			return true;
		}
		else {		
			return false;
		}
	}

	/**
	 * A get returns the value as a string, with booleans as True or False. A set, or a get that
	 * has no value to give, falls through to the empty string at the end.
	 */
	@Override
	public String handleProperty(PropertyRequest propertyInfo) {
		// Expiration is read-only; a set for this name matches none of the later branches and goes
		// to the superclass.
		if (propertyInfo.is("OAuthAccessTokenExpiration") && propertyInfo.isGet()) {
			return getAccessTokenExpiration() + "";
		} else if (propertyInfo.is("OAuthAuthorizationTokenType")) {
			if (propertyInfo.isGet()) {
				return getAuthorizationTokenType();
			} else {
				setAuthorizationTokenType(propertyInfo.getValue());
			}
		} else if (propertyInfo.is("OAuthAutomaticRefresh")) {
			if (propertyInfo.isGet()) {
				return this.automaticRefresh ? "True" : "False";
			} else {
				this.automaticRefresh = propertyInfo.getBoolean();
			}
		} else if (propertyInfo.is("OAuthBrowserResponseTimeout")) {
			if (propertyInfo.isGet()) {
				return getBrowserResponseTimeout() + "";
			} else {
				setBrowserResponseTimeout(propertyInfo.getInt());
			}
		} else if (propertyInfo.is("OAuthIncludeEmptyRedirectURI")) {
			if (propertyInfo.isGet()) {
				return isIncludeEmptyRedirectUri() ? "True" : "False";
			} else {
				setIncludeEmptyRedirectUri(propertyInfo.getBoolean());
			}
		} else if (propertyInfo.is("OAuthJWTPayload")) {
			// Read-only: a set for the JWT payload, or for the other get-only names below, is
			// silently ignored and returns the empty string.
			if (propertyInfo.isGet()) {
				return getJwtPayload();
			}
		} else if (propertyInfo.is("OAuthJWTXPath")) {
			if (propertyInfo.isGet()) {
				return getJwtXPath();
			} else {
				setJwtXPath(propertyInfo.getValue());
			}
		} else if (propertyInfo.is("OAuthJWTXText")) {
			if (propertyInfo.isGet()) {
				return getJwtXText();
			}
		} else if (propertyInfo.is("OAuthJWTXChildCount")) {
			if (propertyInfo.isGet()) {
				return getJwtXChildCount() + "";
			}
		} else if (propertyInfo.is("OAuthJWTXChildName")) {
			if (propertyInfo.isGet()) {
				int childIndex = propertyInfo.getIndex();

				// An index outside 0..count-1 returns the empty string.
				if (childIndex >= 0 && childIndex < getJwtXChildCount()) {
					return getJwtXChildName(childIndex);
				}
			}
		} else if (propertyInfo.is("OAuthJWTXChildXText")) {
			if (propertyInfo.isGet()) {
				int childIndex = propertyInfo.getIndex();

				if (childIndex >= 0 && childIndex < getJwtXChildCount()) {
					return getJwtXChildXText(childIndex);
				}
			}
		} else if (propertyInfo.is("OAuthJWTXElement")) {
			if (propertyInfo.isGet()) {
				return getJwtXElement();
			}
		} else if (propertyInfo.is("OAuthJWTXParent")) {
			if (propertyInfo.isGet()) {
				return getJwtXParent();
			}
		} else if (propertyInfo.is("OAuthJWTXSubTree")) {
			if (propertyInfo.isGet()) {
				return getJwtXSubTree();
			}
		} else if (propertyInfo.is("OAuthParamCount")) {
			if (propertyInfo.isGet()) {
				return getParams().size() + "";
			} else {
				// Setting the count only grows the collection; it is never shrunk.
				int count = propertyInfo.getInt();
				// Example: with 2 params, count 5 adds 3 empty ones, while count 1 or 0 leaves
				// both in place.
				while (count > 0 && getParams().size() < count) {
					getParams().add(new OAuthParam());
				}
			}
		} else if (propertyInfo.is("OAuthParamName")) {
			int index = propertyInfo.getIndex();

			// Checked before the get/set split, so a set at an index past the end is dropped.
			if (index >= getParams().size()) {
				return "";
			}

			if (propertyInfo.isGet()) {
				return ((OAuthParam) getParams().get(index)).getName();
			} else {
				((OAuthParam) getParams().get(index)).setName(propertyInfo.getValue());
			}
		} else if (propertyInfo.is("OAuthParamValue")) {
			int index = propertyInfo.getIndex();

			if (index >= getParams().size()) {
				return "";
			}

			if (propertyInfo.isGet()) {
				return ((OAuthParam) getParams().get(index)).getValue();
			} else {
				((OAuthParam) getParams().get(index)).setValue(propertyInfo.getValue());
			}
		} else if (propertyInfo.is("OAuthPasswordGrantUsername")) {
			if (propertyInfo.isGet()) {
				return getPasswordGrantUsername();
			} else {
				setPasswordGrantUsername(propertyInfo.getValue());
			}
		} else if (propertyInfo.is("OAuthPKCEChallengeEncoding")) {
			if (propertyInfo.isGet()) {
				return getPkceChallengeEncoding() + "";
			} else {
				setPkceChallengeEncoding(propertyInfo.getInt());
			}
		} else if (propertyInfo.is("OAuthReUseWebServer")) {
			if (propertyInfo.isGet()) {
				return isReuseWebServer() ? "True" : "False";
			} else {
				setReuseWebServer(propertyInfo.getBoolean());
			}
		} else if (propertyInfo.is("OAuthUsePKCE")) {
			if (propertyInfo.isGet()) {
				return isUsePkce() ? "True" : "False";
			} else {
				setUsePkce(propertyInfo.getBoolean());
			}
		} else if (propertyInfo.is("OAuthWebServerFailedResponse")) {
			if (propertyInfo.isGet()) {
				return getWebServerFailedResponse();
			} else {
				setWebServerFailedResponse(propertyInfo.getValue());
			}
		} else if (propertyInfo.is("OAuthWebServerHost")) {
			if (propertyInfo.isGet()) {
				return getWebServerHost();
			} else {
				setWebServerHost(propertyInfo.getValue());
			}
		} else if (propertyInfo.is("OAuthWebServerPort")) {
			if (propertyInfo.isGet()) {
				return getWebServerPort() + "";
			} else {
				setWebServerPort(propertyInfo.getInt());
			}
		} else if (propertyInfo.is("OAuthWebServerResponse")) {
			if (propertyInfo.isGet()) {
				return getWebServerResponse();
			} else {
				setWebServerResponse(propertyInfo.getValue());
			}
		} else if (propertyInfo.is("OAuthWebServerCertStore")) {
			if (propertyInfo.isGet()) {
				// The store bytes are converted to and from a string through ByteUtils on get and
				// set.
				return ByteUtils.bytesToString(certStore);
			} else {
				this.certStore = ByteUtils.stringToBytes(propertyInfo.getValue());
			}
		} else if (propertyInfo.is("OAuthWebServerCertStorePassword")) {
			if (propertyInfo.isGet()) {
				return certStorePassword;
			} else {
				certStorePassword = propertyInfo.getValue();
			}
		} else if (propertyInfo.is("OAuthWebServerCertStoreType")) {
			if (propertyInfo.isGet()) {
				return certStoreType + "";
			} else {
				certStoreType = propertyInfo.getInt();
			}
		} else if (propertyInfo.is("OAuthWebServerCertSubject")) {
			if (propertyInfo.isGet()) {
				return certSubject;
			} else {
				certSubject = propertyInfo.getValue();
				// Built from the store type, store and password as they are at this moment, so
				// those three must be set before the subject to take effect.
				CertificateInfo certInfo = new CertificateInfo(certStoreType, certStore, certStorePassword, certSubject);
				setWebServerCertificate(certInfo);
			}
		} else if (propertyInfo.is("OAuthWebServerSSLEnabled")) {
			if (propertyInfo.isGet()) {
				return isWebServerSslEnabled() ? "True" : "False";
			} else {
				setWebServerSslEnabled(propertyInfo.getBoolean());
			}
		} else if (propertyInfo.is("OAuthWebServerActive")) {
			if (propertyInfo.isGet()) {
				return isWebServerActive() ? "True" : "False";
			} else {
				boolean active = propertyInfo.getBoolean();
				// Setting True starts the local web server and False stops it; a get reports
				// whether it is active.
				if (active) {
					startWebServer();
				} else {
					stopWebServer();
				}
			}
		} else if (propertyInfo.is("OAuthSSLProvider")) {
			if (propertyInfo.isGet()) {
				return getSslProvider() + "";
			} else {
				setSslProvider(propertyInfo.getInt());
			}
		} else if (propertyInfo.is("OAuthTransferredRequest")) {
			if (propertyInfo.isGet()) {
				return getTransferredRequest() + "";
			} else {
				// The flag is the result of comparing the value with On, so other values leave it
				// off.
				setTransferredRequest(ByteUtils.equalsIgnoreCase(propertyInfo.getValue(), "On"));
			}
		} else if (propertyInfo.is("OAuthTimeout")) {
			if (propertyInfo.isGet()) {
				return getTimeout() + "";
			} else {
				setTimeout(propertyInfo.getInt());
			}
		} else {
			// Names not handled here go to the superclass, whose result is returned directly.
			return super.handleProperty(propertyInfo);
		}

		return "";
	}

	@Override
	public void log(int verbosity, String message, String extraInfo) {
		// Without a Transport as the log hook, OAuthClient writes it to the connection's log.
		if (this.logger != null) {
			// The [OAuth] prefix is added only on the Transport path; the superclass path receives
			// messages unchanged.
			this.logger.log(verbosity, "[OAuth] " + message, extraInfo);
		} else {
			super.log(verbosity, message, extraInfo);
		}
	}

	@Override
	public void log(int verbosity, String message) {
		if (this.logger != null) {
			this.logger.log(verbosity, "[OAuth] " + message);
		} else {
			super.log(verbosity, message);
		}
	}

	@Override
	public void logEvent(String event) {
		if (this.logger != null) {
			this.logger.logEvent("[OAuth] " + event);
		} else {
			super.logEvent(event);
		}
	}	
}
