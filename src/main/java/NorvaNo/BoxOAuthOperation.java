/*
 * Obtains OAuth 2.0 tokens for the Box API and writes them out as one output item. exec gets an
 * OAuthToken from createAuthRequest, which presets an authorization-code grant. It then picks one
 * of three flows: client credentials when the connection's auth scheme is OAuthClient or the
 * GrantType input is client, a signed JWT assertion when oauth_use_jwt is true, and otherwise the
 * interactive authorization-code flow. Each flow hands the same token object to AuthSigner, and
 * writeTokens reads the access token, the expiry and, for the interactive flow only, the refresh
 * token back from it.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class BoxOAuthOperation implements ResultCollector,RSBOperation
{	
	/**
	 * Expects an expires_in entry in the token's params and, when isRefreshToken is true, a
	 * refresh_token entry too, since toString is called straight on each lookup. The outputs set
	 * here go out as a single item through pushItem.
	 */
	public static void writeTokens(RSBContext context, OAuthToken oauthSettings, boolean isRefreshToken) throws RSBException{
		context.setOutput("OAuthAccessToken", oauthSettings.getTokenSecret());
		context.setOutput("ExpiresIn", oauthSettings.getParams().get("expires_in").toString());

		if (isRefreshToken){
			context.setOutput("OAuthRefreshToken", oauthSettings.getParams().get("refresh_token").toString());
		}

		context.pushItem();
	}

	/**
	 * Starts from the values OAuthToken.fromContext reads out of the context; exec may later
	 * replace the grant type for the client flow.
	 */
	public OAuthToken createAuthRequest(RSBContext context) throws RSBException{
		OAuthToken oAuth = OAuthToken.fromContext(context);

		oAuth.setVersion("2.0");
		oAuth.setGrantType("authorization_code");
		oAuth.setSuccessMessage("Box Authorization Successful!");
		oAuth.setFailureMessage("Box Authorization Failed!");
		
		return oAuth;
	}

	@Override
	public void configure(RSBContext context) throws RSBException{

	}
	
	@Override
	public void exec(RSBContext operation) throws RSBException {
		RSBItem source = operation.createItem();
		StringUtil.copyItem(operation.getInputItem(), source, false);

		OAuthToken oauthSettings = createAuthRequest(operation);
		Hashtable _params = oauthSettings.getParams();

		Connection2 conn = (Connection2) operation.getObject("connection");
		String impersonateUserMode = operation.getInput("ImpersonateUserMode");

        // Admin impersonation adds the gcm scope to the token params for whichever flow runs
        // below.
        if (StringUtil.equalsIgnoreCase(impersonateUserMode, "ADMIN")){
        	_params.put("scope", "gcm");
        }

        String authScheme = conn.getSetting("authscheme");
        String grantType = operation.getInput("GrantType");
        // Either condition selects the client flow, which wins over oauth_use_jwt because it is
        // tested first.
        boolean isClientOAuth = StringUtil.equalsIgnoreCase(authScheme, "OAuthClient") || StringUtil.equalsIgnoreCase(grantType, "client");
		boolean jwtOAuth = StringUtil.toBoolean(operation.getInput("oauth_use_jwt"), false);
		
		// Server to Server
		if (isClientOAuth){
			// A SubjectType object on the context wins over the connection's SubjectType setting,
			// and a blank result adds no box_subject_type param; SubjectId below follows the same
			// rule.
			String subjectType = StringUtil.defaultIfEmpty((String)operation.getObject("SubjectType"), conn.getSetting("SubjectType"));

			if (!StringUtil.isBlank(subjectType)){
				_params.put("box_subject_type", subjectType);
			}

			String subjectId = StringUtil.defaultIfEmpty((String)operation.getObject("SubjectId"), conn.getSetting("SubjectId"));

			if (!StringUtil.isBlank(subjectId)){
				_params.put("box_subject_id", subjectId);
			}

			// Redirects are turned off and the grant switched to client before signing, replacing
			// the authorization_code grant from createAuthRequest.
			oauthSettings.setFollowRedirects(false);
			oauthSettings.setGrantType("client");

			AuthSigner.signRequest(oauthSettings, operation, true);
		// JWT
		}else if(jwtOAuth){
			oauthSettings.setUseJwt(true);
			oauthSettings.setJwtValidityTime(30);
			oauthSettings.setAccessTokenUrl("https://api.box.com/oauth2/token");
			oauthSettings.setJwtCertStoreType(operation.getInput("jwt_cert_store_type"));
			oauthSettings.setJwtCertSubject(operation.getInput("jwt_cert_subject"));
			oauthSettings.setPreferPost(true);
			oauthSettings.setJwtIssuer(operation.getInput("client_id"));
			oauthSettings.setJwtAudience("https://api.box.com/oauth2/token");

			Hashtable _jwtExtraClaimParams = new Hashtable();
			Hashtable _jwtExtraHeaderParams = new Hashtable();
			_jwtExtraClaimParams.put("box_sub_type", StringUtil.defaultIfEmpty(operation.getInput("OAuthJWTSubjectType"), ""));
			// A configured OAuthJWTID becomes the jti claim; when it is empty a fresh id is
			// generated.
			_jwtExtraClaimParams.put("jti", StringUtil.defaultIfEmpty(conn.getSetting("OAuthJWTID"), StringUtil.newId()));
			String jwtCertStore = StringUtil.defaultIfEmpty(operation.getInput("jwt_cert_store"), "");
			boolean isJwtJson = StringUtil.toBoolean(operation.getInput("is_jwt_json"), false);

			// With is_jwt_json set, jwt_cert_store goes to CertificateJsonReader, whose result
			// supplies client id, secret, private key, passphrase, key id and, unless jwt_subject
			// is given, the enterprise id used as subject; otherwise each value comes from its own
			// input.
			if(isJwtJson){
				Hashtable credentials = new CertificateJsonReader(operation, jwtCertStore).read();
				oauthSettings.setClientId((String) credentials.get("clientId"));
				oauthSettings.setClientSecret((String) credentials.get("clientSecret"));
				oauthSettings.setJwtCertStore((String) credentials.get("privateKey"));
				oauthSettings.setJwtCertStorePassword((String) credentials.get("passphrase"));

				if (StringUtil.isBlank(operation.getInput("jwt_subject"))){
					oauthSettings.setJwtSubject((String) credentials.get("enterpriseId"));
				}else {
					oauthSettings.setJwtSubject(operation.getInput("jwt_subject"));
				}

				oauthSettings.setJwtIssuer((String) credentials.get("clientId"));
				_jwtExtraHeaderParams.put("kid", credentials.get("publicKeyId"));
			}else{
				oauthSettings.setJwtCertStore(jwtCertStore);
				oauthSettings.setJwtCertStorePassword(operation.getInput("jwt_cert_store_password"));
				oauthSettings.setJwtSubject(operation.getInput("jwt_subject"));
				oauthSettings.setJwtIssuer(operation.getInput("client_id"));
				_jwtExtraHeaderParams.put("kid", StringUtil.defaultIfEmpty(operation.getInput("OAuthJWTPublicKeyId"), ""));
			}

			oauthSettings.setJwtExtraClaimParams(_jwtExtraClaimParams);
			oauthSettings.setJwtExtraHeaderParams(_jwtExtraHeaderParams);
			oauthSettings.setJwtSignatureAlgorithm("RS256");
			// OAuthJWTIssuedAt fixes the JWT's issued-at time; the default 0 means now.
			oauthSettings.setJwtIssuedAt(StringUtil.toLong(conn.getSetting("OAuthJWTIssuedAt"), 0l));
			AuthSigner.signRequest(oauthSettings, operation, true);
		}else{
			// authmode defaults to WEB; only APP, in any case since the value is upper-cased,
			// selects mode 1, and everything else uses mode 0.
			String authMode = StringUtil.defaultIfEmpty(operation.getInput("authmode"), "WEB").toUpperCase();

			if (!StringUtil.isBlank(authMode) && authMode.equals("APP")){
				AuthSigner.authorize(oauthSettings, operation, true, 1);
			}else{
				AuthSigner.authorize(oauthSettings, operation, true, 0);
			}
		}	

		// The flag is true only for the interactive branch, so only that flow writes
		// OAuthRefreshToken.
		writeTokens(operation, oauthSettings, !jwtOAuth && !isClientOAuth);
	}	

	@Override
	public void collect(ArrayList<RSBItem> list){
		
	}

	@Override
	public String info(){
		return null;
	}
}
