package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * The base of the operations that get an OAuth access token with a service's application (its
 * client id, secret and server in an {@link OAuthSettings}).
 */
public abstract class OAuthCreateOperation implements RSBOperation {
    /** Gets the token for the application's request item and pushes it. */
    protected void runOAuth(RSBContext context, OAuthSettings settings) throws RSBException {
        // The item is built from the context's input, so attributes the caller already set win
        // over the application's client id, secret and URL.
        context.call(new AuthorizationOperation(), settings.buildItem(context));
    }

    @Override
    public String info() {
        return "";
    }
}
