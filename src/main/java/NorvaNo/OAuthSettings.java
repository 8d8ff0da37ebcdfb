package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The OAuth application and token state of one OAuth client ({@link OAuthAuthenticator}): the
 * server (or API) URL, client id and secret, scope, grant type, the authorization, token and
 * return URLs, the tokens (the one given by the connection, the current one and its time) and
 * offline access. Subclasses name a fixed application by overriding the getters, and give the
 * request item of an OAuth operation ({@link #buildItem}).
 */
public class OAuthSettings {
	private final Object owner;
	/**
	 * Strings start empty and every string setter turns null into empty, so no getter here returns
	 * null.
	 */
	private String serverUrl = "";
	private String clientId = "";
	private String clientSecret = "";
	private String scope = "";
	private String grantType = "CODE";
	private String authorizationUrl = "";
	private String tokenUrl = "";
	private String returnUrl = "";
	private String authorizationCode = "";
	private String accessToken = "";
	private String currentToken = "";
	private String refreshToken = "";
	private long tokenTimestamp = 0;
	private boolean offlineAccess = false;
	private int offlineAccessMode = 0;

	public OAuthSettings() {
		this(null);
	}

	/** Settings of the given client (the object that reads and updates them). */
	public OAuthSettings(Object owner) {
		this.owner = owner;
	}

	/** Forgets the application, URLs and tokens (the owner stays). */
	public void clear() {
		// This resets to the same values as a new instance, grant type CODE included; keep it in
		// step with the field initializers.
		serverUrl = clientId = clientSecret = scope = "";
		grantType = "CODE";
		authorizationUrl = tokenUrl = returnUrl = authorizationCode = "";
		accessToken = currentToken = refreshToken = "";
		tokenTimestamp = 0;
		offlineAccess = false;
		offlineAccessMode = 0;
	}

	/** The server or API URL the application belongs to. */
	public String getUrl() {
		return serverUrl;
	}

	public void setServerUrl(String value) {
		serverUrl = value == null ? "" : value;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String value) {
		clientId = value == null ? "" : value;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String value) {
		clientSecret = value == null ? "" : value;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String value) {
		scope = value == null ? "" : value;
	}

	/** CODE, CLIENT, PASSWORD or REFRESH. */
	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String value) {
		// A null gives an empty grant type, not the CODE default.
		grantType = value == null ? "" : value;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	public void setAuthorizationUrl(String value) {
		authorizationUrl = value == null ? "" : value;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public void setTokenUrl(String value) {
		tokenUrl = value == null ? "" : value;
	}

	/** The callback (redirect) URL of the code flow. */
	public String getReturnUrl() {
		return returnUrl;
	}

	public void setReturnUrl(String value) {
		returnUrl = value == null ? "" : value;
	}

	/** A code already received for the code flow (the verifier). */
	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String value) {
		authorizationCode = value == null ? "" : value;
	}

	/** The access token the connection was given (OAuthAccessToken). */
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String value) {
		accessToken = value == null ? "" : value;
	}

	/** The token to use: the current one the client got, else the one the connection was given. */
	public String getCachedToken() {
		// An empty current token falls back to the given one, so setting the current token to null
		// or empty makes the connection's token used again.
		return StringUtil.isNullOrEmpty(currentToken) ? accessToken : currentToken;
	}

	/** The token the client got last (stored so it is used on the next request). */
	public void setCurrentToken(String value) {
		currentToken = value == null ? "" : value;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String value) {
		refreshToken = value == null ? "" : value;
	}

	/** When the current token was obtained (milliseconds since 1970), 0 when unknown. */
	public long getTokenTimestamp() {
		return tokenTimestamp;
	}

	public void setTokenTimestamp(long value) {
		tokenTimestamp = value;
	}

	/** Whether a refresh token is asked for (offline access). */
	public boolean isOfflineAccess() {
		return offlineAccess;
	}

	public void setOfflineAccess(boolean value) {
		offlineAccess = value;
	}

	/**
	 * How offline access is asked for: 0 a token_access_type=offline parameter, 1
	 * access_type=offline, 2 the offline_access scope.
	 */
	public int getOfflineAccessMode() {
		return offlineAccessMode;
	}

	public void setOfflineAccessMode(int value) {
		offlineAccessMode = value;
	}

	/**
	 * The request item of an OAuth operation for this application: a copy of the context's input
	 * with the application's settings. Subclasses add their own attributes.
	 */
	public RSBItem buildItem(RSBContext context) throws RSBException {
		// createItem accepts a null source, which gives an item with only the application's
		// values.
		return createItem(context, context.getInputItem());
	}

	/**
	 * A new item of the context with the attributes of the source (when given) and, where it
	 * leaves them empty, the application's client id, client secret and server URL as
	 * OAuthClientId, OAuthClientSecret and URL.
	 */
	protected RSBItem createItem(RSBContext context, RSBItem source) throws RSBException {
		RSBItem item = context.createItem();
		if (source != null) {
			StringUtil.copyAttributes(source, item, false);
		}
		// Values already on the source win: an input OAuthClientId is kept over getClientId().
		// Only attributes that are empty get filled.
		setIfEmpty(item, "OAuthClientId", getClientId());
		setIfEmpty(item, "OAuthClientSecret", getClientSecret());
		setIfEmpty(item, "URL", getUrl());
		return item;
	}

	private static void setIfEmpty(RSBItem item, String name, String value) throws RSBException {
		// An empty application value is never written, so the attribute stays unset rather than
		// being set to an empty string.
		if (StringUtil.isNullOrEmpty(item.getAttr(name)) && !StringUtil.isNullOrEmpty(value)) {
			item.setAttr(name, value);
		}
	}
}
