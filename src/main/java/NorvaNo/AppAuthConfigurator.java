package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Sets up the desktop-application (APP) sign-in of Google OAuth: the authorization URL (the
 * authorize_url input, else Google's) and offline access, so that the user's consent in the
 * browser gives a refresh token too.
 */
public final class AppAuthConfigurator {
    private AppAuthConfigurator() {
    }

    public static void configure(OAuthToken token, RSBContext context) throws RSBException {
        token.setAuthorizeUrl(StringUtil.defaultIfEmpty(context.getInput("authorize_url"), "https://accounts.google.com/o/oauth2/auth"));
        // When there are no params a new table is started, so setParams always receives one.
        Hashtable params = token.getParams() == null ? new Hashtable() : token.getParams();
        // An access_type that is already given is kept; only a missing one is set to offline.
        if (!params.containsKey("access_type")) {
            params.put("access_type", "offline");
        }
        token.setParams(params);
    }
}
