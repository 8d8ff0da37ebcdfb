/*
 * Runs an OAuth authorization as a script operation. Token settings are built from the context
 * inputs, an optional scope is added, and subclasses may adjust the settings through
 * beforeAuthorize. Authorization follows, and the token values are written as one output item. A
 * failure goes through handleAuthError, which turns an error reported back in the URL parameters
 * into an exception that carries that error and its description.
 */
package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class AuthorizationOperation implements RSBOperation {
	protected String authMode;

	protected OAuthToken oauth;

  @Override
  public void exec(RSBContext context) throws RSBException {
    oauth = OAuthToken.fromContext(context);
    
//    set scope if it's supplied
    if (!StringUtil.isNullOrEmpty(context.getInput("scope"))) {
    	oauth.getParams().put("scope", context.getInput("scope"));
    }
    authMode = context.getInput("AuthMode");
    
    beforeAuthorize(context, oauth);
    
    //Auth
    try {
    	// An AuthMode of "WEB", in any letter case, passes 0 as the last argument; any other
    	// value, empty included, passes 1.
    	if (!StringUtil.isNullOrEmpty(authMode) && StringUtil.equalsIgnoreCase(authMode, "WEB")) AuthSigner.authorize(oauth,context,true,0);
		else AuthSigner.authorize(oauth,context,true,1);
    } catch(RSBException ex) {
    	// handleAuthError ends by throwing on every path, so writeOutputs runs only after
    	// authorization succeeds.
    	handleAuthError(ex);
    }
    writeOutputs(context, oauth);
  }

  public void beforeAuthorize(RSBContext context, OAuthToken settings) throws RSBException {}

  // out put results
  public void writeOutputs(RSBContext context, OAuthToken settings) throws RSBException {
    context.setOutput("OAuthAccessToken", settings.getTokenSecret());
    context.setOutput("OAuthRefreshToken", settings.getRefreshToken());
    context.setOutput("ExpiresIn", settings.getLogLevel() + "");
    context.pushItem();
  }

  public void handleAuthError(RSBException ex) throws RSBException {
    Hashtable params = oauth.getUrlParams();
  
    String errDescParam; 
    if (oauth.getContext() != null) {
      // The errorDescriptionParameterName input can set the name of the parameter that holds the
      // error description; otherwise "error" is used.
      errDescParam = StringUtil.defaultIfEmpty((String)oauth.getContext().getInput("errorDescriptionParameterName"), "error");
    } else {
      errDescParam = "error";
    }
  
    String errType = (String)params.get("error");
    boolean hostedOAuth = StringUtil.equalsIgnoreCase(oauth.getLaunchBrowserCmd(), "https://oauth.vendor.example/oauth/");
    // A URL error counts only when no verifier came back; e.g. error access_denied with the
    // description denied becomes "access_denied : denied".
    if (!StringUtil.isNullOrEmpty(errType) && StringUtil.isNullOrEmpty(oauth.getVerifier())) {
      if (hostedOAuth) {
        errType = StringUtil.decodeValue(errType);
      }
      String errDesc = (String)params.get(errDescParam);
      if (!StringUtil.isNullOrEmpty(errDesc)) {
        if (hostedOAuth) {
          errType = errType + " : " + StringUtil.decodeValue(errDesc);
        } else {
          errType = errType + " : " + errDesc;
        }
      }  
      throw ExceptionHelper.create(262147, errType, new Object[0]);
    }
	// The timeout message is matched exactly and replaced by a longer explanation; any other
	// exception is rethrown unchanged.
	if (ex.getMessage().equals("Timeout. Please try again.")) {
      throw ExceptionHelper.create(262145, "Request timed out. Either there is a server issue, or you've entered wrong credentials or wrong callback url.", new Object[0]);
    }
    throw ex;
  }

  @Override
  public String info() {
    return "";
  }

}
