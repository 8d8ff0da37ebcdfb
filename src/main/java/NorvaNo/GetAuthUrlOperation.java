package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * Gets the authorization URL and pushes it as the "url" output.
 */
public class GetAuthUrlOperation implements RSBOperation {

    @Override
    public String info() {
        return "";
    }

    /**
     * The scope input, when non-empty, overrides the scope in the settings before prepare runs, so
     * subclasses see it and may override it in turn.
     */
    @Override
    public void exec(RSBContext context) throws RSBException {
        OAuthToken oauthParams = OAuthToken.fromContext(context);
        if (!StringUtil.isNullOrEmpty(context.getInput("scope"))) {
            oauthParams.getParams().put("scope", context.getInput("scope"));
        }
        prepare(context, oauthParams);
        try {
            String url = AuthSigner.getAuthorizationUrl(oauthParams, context, true);
            setUrlOutput(context, url);
        } catch (RSBException rex) {
            // Errors from building the URL go through handleError, so a subclass can suppress or
            // translate them. Errors from prepare are not routed there.
            handleError(rex);
        }
    }

    /**
     * Subclasses can add extra parameters to the oauthParams before the URL is built.
     */
    public void prepare(RSBContext context, OAuthToken oauthParams) throws RSBException {
        // by default, nothing to do
    }

    public void handleError(RSBException rex) throws RSBException {
        // by default, rethrows
        throw rex;
    }

    /**
     * pushItem emits a single output item carrying the url attribute.
     */
    public void setUrlOutput(RSBContext context, String url) throws RSBException {
        context.setOutput("url", url);
        context.pushItem();
    }
}
