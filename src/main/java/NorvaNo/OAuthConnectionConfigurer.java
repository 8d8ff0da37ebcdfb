/*
 * Fills an RSBItem with OAuth settings from the connection stored in the context. These are its
 * general properties, built-in OAuth 2 parameters, and a fallback callback when no client
 * credentials are set. A few further properties are copied only when they are non-empty.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class OAuthConnectionConfigurer {

    /**
     * Copies the OAuth settings of the connection into the given item.
     *
     * If no client id and client secret are configured, the default callback is used.
     *
     * If projectRequired is set and no ProjectId is configured, an exception is thrown.
     */
    public static void configureOAuth(RSBContext context, RSBItem params, boolean projectRequired) throws RSBException {

        final Connection2 conn = (Connection2)context.getObject("connection");

        ConfigParser.copyProperties(params, conn);

        OAuthAttributes.applyOAuthV2Params(conn, params, "efmrNBzUHTRlHhphAAhqKyo5XeUqRvzIgLCq8847ZLA1rFC7qdeCFn5/ip+t7NC1EtCl3YGHcKHgQjoMKD7OYof9FVknnL/D22EwSfPU3i3=", "Kc7+YliAmcg3rrox4/UqfTJR0rgUdqAa6WlwAl7VVNM=", null);

        String clientId = conn.getProperty("oauthclientid");
        String clientSecret = conn.getProperty("oauthclientsecret");
        // Applies only when both the client id and the secret are empty. callback_url then points
        // at a fixed provider page, and state carries the local redirect.
        if (StringUtil.isNullOrEmpty(clientId) && StringUtil.isNullOrEmpty(clientSecret)) {

            // Redirect precedence is the item's CallbackUrl, then the connection's, then a fixed
            // local default.
            String redirectUrl = params.getAttr("CallbackUrl");
            if (StringUtil.isNullOrEmpty(redirectUrl)) {
                redirectUrl = conn.getProperty("CallbackUrl");
            }
            // The bare loopback address without a port, compared ignoring case, is also replaced.
            if (StringUtil.isNullOrEmpty(redirectUrl) || StringUtil.equalsIgnoreCase("http://127.0.0.1/", redirectUrl)) {
                redirectUrl = "http://127.0.0.1:33332";
            }
            params.setAttr("callback_url", "https://oauth.provider.example/oauth/");
            params.setAttr("state", redirectUrl);

        }

        if (!StringUtil.isNullOrEmpty(conn.getProperty("ProjectId"))) {
            params.setAttr("ProjectId", conn.getProperty("ProjectId"));
        } else if (projectRequired) {
                throw ExceptionHelper.create("Connection property {0} is required", "ProjectId");
        }

        if (!StringUtil.isNullOrEmpty(conn.getProperty("oauthaccesstoken"))) {
            params.setAttr("oauthaccesstoken", conn.getProperty("oauthaccesstoken"));
        }

        if (!StringUtil.isNullOrEmpty(conn.getProperty("SimpleUploadLimit"))) {
            params.setAttr("SimpleUploadLimit", conn.getProperty("SimpleUploadLimit"));
        }

    }

}
