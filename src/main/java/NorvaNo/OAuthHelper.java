/*
 * Static helpers that fill an OAuth request item from the current connection's settings and turn
 * it into token parameters. applyConnectionDefaults reads the _connection item through the
 * language service and copies every setting the item leaves empty. It also derives the grant type
 * and credentials, and may store case-sensitive extra parameters on the context under
 * caseSensitiveOAuthParams. getConnectionParams reads that object back to build an OAuthToken, so
 * it only sees those parameters if applyConnectionDefaults ran earlier in the same context.
 * mergeOAuthParams folds the token's parameters together with the item's OAuthParam:* values and
 * stores the result back on the token.
 */
package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBLanguageService;

/**
 * Utility functions for use by OAuth-based connectors.
 */
public class OAuthHelper  {
	
	/**
	 * Reads the PushExtraOAuthParams input, passing true as the fallback to StringUtil.toBoolean.
	 */
	public static boolean getPushExtraOAuthParams(RSBContext context) throws rssbus.RSBException{
		String pushExtraOAuthParams = context.getInput("PushExtraOAuthParams");
		return StringUtil.toBoolean(pushExtraOAuthParams, true);
	}

	/**
	 * Same pattern for ExtraOAuthParamAlphanumericNames, with false as the fallback. setOAuthParam
	 * uses this flag to decide how parameter names are written.
	 */
	public static boolean getExtraOAuthParamAlphanumericNames(RSBContext context) throws rssbus.RSBException{
		String base64ParamNames = context.getInput("ExtraOAuthParamAlphanumericNames");
		return StringUtil.toBoolean(base64ParamNames, false);
	}
		
	/**
	 * Augment the item using defaults from the connection.
	 * @param context The context.
	 * @param item The item.
	 */
	public static void applyConnectionDefaults(RSBContext context, rssbus.RSBItem item) throws RSBException{
    	RSBLanguageService lservice = (RSBLanguageService)context.getService("language.service");
		// Connection settings come from the item named _connection held by the language service.
		// When there is no such item, the method leaves the item untouched.
		RSBItem connection = lservice.getItem("_connection");
		
		if(connection != null){

			// The connection object is copied even when the item already has one; the empty-only
			// rule used below does not apply here.
			item.setAttr("connectionobject", connection.getAttr("connectionobject"));

			// OAuthVersion falls back in two steps. With the item empty and the connection at 2.0,
			// the result is 2.0. With both empty, it is 1.0.
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthVersion")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthVersion"))){
				item.setAttr("OAuthVersion", connection.getAttr("OAuthVersion"));
			} else if (StringUtil.isNullOrEmpty(item.getAttr("OAuthVersion"))) {
				item.setAttr("OAuthVersion", "1.0"); // 1.0 by default
			}
			// From here on each setting follows one rule. A non-empty value on the item is kept,
			// and an empty one is filled only from a non-empty connection value of the same name.
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthAccessToken")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthAccessToken"))){
				item.setAttr("OAuthAccessToken", connection.getAttr("OAuthAccessToken"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthRefreshToken")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthRefreshToken"))){
				item.setAttr("OAuthRefreshToken", connection.getAttr("OAuthRefreshToken"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthAccessTokenSecret")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthAccessTokenSecret"))){
				item.setAttr("OAuthAccessTokenSecret", connection.getAttr("OAuthAccessTokenSecret"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthClientId")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthClientId"))){
				item.setAttr("OAuthClientId", connection.getAttr("OAuthClientId"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthClientSecret")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthClientSecret"))){
				item.setAttr("OAuthClientSecret", connection.getAttr("OAuthClientSecret"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("CallbackUrl")) && !StringUtil.isNullOrEmpty(connection.getAttr("CallbackUrl"))){
				item.setAttr("CallbackUrl", connection.getAttr("CallbackUrl"));
			}
			// Exception to the same-name rule: IncludeCallbackURL is filled from the connection's
			// OAuthIncludeCallbackURL.
			if(StringUtil.isNullOrEmpty(item.getAttr("IncludeCallbackURL")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthIncludeCallbackURL"))){
				item.setAttr("IncludeCallbackURL", connection.getAttr("OAuthIncludeCallbackURL"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthAuthorizationUrl")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthAuthorizationUrl"))){
				item.setAttr("OAuthAuthorizationUrl", connection.getAttr("OAuthAuthorizationUrl"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthAccessTokenUrl")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthAccessTokenUrl"))){
				item.setAttr("OAuthAccessTokenUrl", connection.getAttr("OAuthAccessTokenUrl"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthRefreshTokenUrl")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthRefreshTokenUrl"))){
				item.setAttr("OAuthRefreshTokenUrl", connection.getAttr("OAuthRefreshTokenUrl"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthRequestTokenUrl")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthRequestTokenUrl"))){
				item.setAttr("OAuthRequestTokenUrl", connection.getAttr("OAuthRequestTokenUrl"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTAudience")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTAudience"))){
				item.setAttr("OAuthJWTAudience", connection.getAttr("OAuthJWTAudience"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTIssuer")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTIssuer"))){
				item.setAttr("OAuthJWTIssuer", connection.getAttr("OAuthJWTIssuer"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTSubject")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTSubject"))){
				item.setAttr("OAuthJWTSubject", connection.getAttr("OAuthJWTSubject"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTValidityTime")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTValidityTime"))){
				item.setAttr("OAuthJWTValidityTime", connection.getAttr("OAuthJWTValidityTime"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTCert")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTCert"))){
				item.setAttr("OAuthJWTCert", connection.getAttr("OAuthJWTCert"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTCertType")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTCertType"))){
				item.setAttr("OAuthJWTCertType", connection.getAttr("OAuthJWTCertType"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTCertPassword")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTCertPassword"))){
				item.setAttr("OAuthJWTCertPassword", connection.getAttr("OAuthJWTCertPassword"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTCertSubject")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTCertSubject"))){
				item.setAttr("OAuthJWTCertSubject", connection.getAttr("OAuthJWTCertSubject"));
			}
            if (StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTEncryption")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTEncryption"))) {
                item.setAttr("OAuthJWTEncryption", connection.getAttr("OAuthJWTEncryption"));
            }
            if (StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTHeaders")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTHeaders"))) {
                item.setAttr("OAuthJWTHeaders", connection.getAttr("OAuthJWTHeaders"));
            }
            if (StringUtil.isNullOrEmpty(item.getAttr("OAuthJWTEncryptionKey")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthJWTEncryptionKey"))) {
                item.setAttr("OAuthJWTEncryptionKey", connection.getAttr("OAuthJWTEncryptionKey"));
            }
			if(StringUtil.isNullOrEmpty(item.getAttr("Scope")) && !StringUtil.isNullOrEmpty(connection.getAttr("Scope"))){
				item.setAttr("Scope", connection.getAttr("Scope"));
			}
			if(StringUtil.isNullOrEmpty(item.getAttr("PKCEVerifier")) && !StringUtil.isNullOrEmpty(connection.getAttr("PKCEVerifier"))){
				item.setAttr("PKCEVerifier", connection.getAttr("PKCEVerifier"));
			}

			// OAuthParams is a comma-separated list of name=value pairs. For example, "a=1,b=2"
			// yields OAuthParam:a and OAuthParam:b unless the item already sets them. With no
			// OAuthParams, no table is stored on the context.
			if (!StringUtil.isNullOrEmpty(connection.getAttr("OAuthParams"))) {
	            String paramName = "";
	            String paramValue = "";
	            // The table starts from whatever StringUtil.getAttrs returns for OAuthParam:*, or
	            // is empty when that returns null.
	            Hashtable<String, String> caseParams = StringUtil.getAttrs(item, "OAuthParam:*");
	            if(caseParams == null){
	            	caseParams = new Hashtable<String, String>();
	            }
	            String[] parmsSplit = StringUtil.split(connection.getAttr("OAuthParams"), ",");
	            for (int i = 0; i < parmsSplit.length; i++) {
	                // A pair with no '=', or with '=' as its last character, aborts the call with
	                // an RSBException. Both "a" and "a=" fail this way, and any pairs before them
	                // in the list have already been applied.
	                if (parmsSplit[i].indexOf("=") == -1 || parmsSplit[i].indexOf("=") == parmsSplit[i].length() - 1) {
	                    throw new RSBException("OAuthConnection", "Invalid OAuth parameter. Use the syntax paramname=value.");
	                }
	                // Splits at the first '=', so "a=b=c" gives the name a and the value b=c.
	                paramName = parmsSplit[i].substring(0, parmsSplit[i].indexOf("="));
	                paramValue = parmsSplit[i].substring(parmsSplit[i].indexOf("=") + 1, parmsSplit[i].length());
	                // An OAuthParam value already present on the item wins over the connection's
	                // pair of the same name.
	                if (StringUtil.isNullOrEmpty(item.getAttr("OAuthParam:" + paramName))) {
	                    // When SupportCaseSensitiveOAuthParams is true, the pair goes into the
	                    // table only and is not set on the item.
	                    if (StringUtil.toBoolean(connection.getAttr("SupportCaseSensitiveOAuthParams"), false)) {
	                    	caseParams.put(paramName, paramValue);
	                    } else {
		                    item.setAttr("OAuthParam:" + paramName, paramValue);
	                    }
		                
	                }
	            }
	            // The table reaches getConnectionParams through the context under the key
	            // caseSensitiveOAuthParams.
	            if (StringUtil.toBoolean(connection.getAttr("SupportCaseSensitiveOAuthParams"), false)) {
	            	context.setObject("caseSensitiveOAuthParams", caseParams);
	            }
	        }

			String grantType = item.getAttr("GrantType");
			String authScheme = connection.getAttr("AuthScheme");

            // Either PKCE scheme turns on UsePKCE, whatever value the item had before.
            if (StringUtil.contains(new String[] {"AzureADPKCE", "OAuthPKCE"}, authScheme)) {
                item.setAttr("UsePKCE", "true");
            }

			// The grant type is derived only when the item has none. OAuthClient gives CLIENT and
			// OAuthPassword gives PASSWORD. Otherwise the connection's OAuthGrantType is used
			// upper-cased, so "code" becomes CODE. With none of these, the grant type stays empty.
			if (StringUtil.isNullOrEmpty(grantType)) {
				if (StringUtil.equalsIgnoreCase(authScheme, "OAuthClient")) {
					item.setAttr("GrantType", "CLIENT");
				} else if (StringUtil.equalsIgnoreCase(authScheme, "OAuthPassword")) {
					item.setAttr("GrantType", "PASSWORD");
				} else if (!StringUtil.isNullOrEmpty(connection.getAttr("OAuthGrantType"))) {
					item.setAttr("GrantType", connection.getAttr("OAuthGrantType").toUpperCase());
				}
			}

			// Read again because the branch above may have just set it.
			grantType = item.getAttr("GrantType");

			// Only password grants take the connection's User and Password, and they are stored
			// under the lower-case names user and password.
			if (!StringUtil.isNullOrEmpty(grantType) && grantType.equalsIgnoreCase("PASSWORD")) {
				if (StringUtil.isNullOrEmpty(item.getAttr("user")) && !StringUtil.isNullOrEmpty(connection.getAttr("User"))) {
					item.setAttr("user", connection.getAttr("User"));
				}	
				if (StringUtil.isNullOrEmpty(item.getAttr("password")) && !StringUtil.isNullOrEmpty(connection.getAttr("Password"))) {
					item.setAttr("password", connection.getAttr("Password"));
				}
			}
			
			// otheroptions is filled from the connection's OAuthOptions under the same empty-only
			// rule.
			if (StringUtil.isNullOrEmpty(item.getAttr("otheroptions")) && !StringUtil.isNullOrEmpty(connection.getAttr("OAuthOptions"))) {
				item.setAttr("otheroptions", connection.getAttr("OAuthOptions"));
			}

            // Runs last, so it sees the item with every default above already applied.
            StringUtil.copyConnectionAttrs(item, connection);
		}
	}
	
	/**
	 * Merge the item's OAuth params with those of a settings object and store the result in the settings.
	 * @param params The settings.
	 * @param item The source item.
	 */
	public static void mergeOAuthParams(OAuthToken params, rssbus.RSBItem item) throws RSBException{
		java.util.Enumeration keys;
		java.util.Hashtable oauthParamsFromConnection = params.getParams();
		java.util.Hashtable connectionParams = StringUtil.getAttrs(item, "OAuthParam:*");
		Object key;
		// The token's parameters are added only under keys the item does not already have, so the
		// item's values win on any shared key.
		keys = oauthParamsFromConnection.keys();
		while(keys.hasMoreElements()){
			// The table is created only once the token has at least one parameter to contribute.
			if(connectionParams == null){
				connectionParams = new java.util.Hashtable();
			}
			key = keys.nextElement();
			if(!connectionParams.containsKey(key)){
				connectionParams.put(key, oauthParamsFromConnection.get(key));
			}
		}
		
		String s = item.getAttr("scope");
		boolean b = false;
		// The item's scope is used only when no "scope" key exists yet. For example, token params
		// {scope=x} together with item scope y leave scope=x.
		if(connectionParams != null && connectionParams.containsKey("scope")) b = false;
		else b = true;
		if(!StringUtil.isNullOrEmpty(s) && b){
			if (connectionParams == null) {
				connectionParams = new java.util.Hashtable<String, String>();
			}
			connectionParams.put("scope", s);
		}
		// Stores the merged table on the token. This is null when neither the item nor the token
		// had parameters and the item has no scope.
		params.setParams(connectionParams);
	}
	
	
	/**
	 * Helper function for dynamic OAuth parameters. 
	 * This is a wrapper function for output setting OAuth parameters to the context 
	 * 
	 * @param context The context.
	 * @param name The name of the extra OAuth param
	 * @param value The value of the extra OAuth param
	 */
	public static void setOAuthParam(RSBContext context, String name, String value) throws rssbus.RSBException {
		boolean supportsCaseSensitiveParams = OAuthHelper.getExtraOAuthParamAlphanumericNames(context);
		// When ExtraOAuthParamAlphanumericNames is true, the name goes through
		// StringUtil.encodeParamName instead of getting the OAuthParam: prefix.
		String outName = (!supportsCaseSensitiveParams) ? "OAuthParam:" + name : StringUtil.encodeParamName(name);
		context.setOutput(outName, value);
	}
		
	/*
	 * Builds the OAuth settings for the item, using the case-sensitive params when the connection supports them.
	 */
	static OAuthToken getConnectionParams(RSBContext context, RSBItem item) throws rssbus.RSBException {
		OAuthToken connParams;
		// Expects a Connection2 stored under "connection". The cast fails for any other type, and
		// a missing entry fails on the flag check below.
		Connection2 connection = (Connection2) context.getObject("connection");
		Hashtable<String, String> caseParams = (Hashtable<String, String>)context.getObject("caseSensitiveOAuthParams");

		// The table saved by applyConnectionDefaults is used only when the connection still has
		// SupportCaseSensitiveOAuthParams on and the table exists. Otherwise the token is built
		// from the item alone.
		if (connection.getBoolean("SupportCaseSensitiveOAuthParams", false) && caseParams != null) {
			connParams = OAuthToken.fromItemWithParams(item, caseParams);
		} else {
			connParams = OAuthToken.fromItem(item); 
		}

	    return connParams;
	}
	
}
