package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Gets the Azure AD token a workload identity federation presents as its subject token (a JWT),
 * by the AuthScheme of the workload settings (AzureMSI, AzureServicePrincipal,
 * AzureServicePrincipalCert ...). The token is for the Scope setting's resource (the scope
 * without "/.default") unless AzureResource names one.
 */
public class AzureTokenBuilder {

    public String buildJwt(ConnectionSettings settings, RSBContext context) throws RSBException {
        // An AzureResource already set wins, and the Scope is then ignored.
        if (StringUtil.isNullOrEmpty(settings.get("AzureResource"))) {
            String scope = StringUtil.defaultIfEmpty(settings.get("Scope"), "");
            if (scope.endsWith("/.default")) {
                scope = scope.substring(0, scope.length() - "/.default".length());
            }
            if (!StringUtil.isNullOrEmpty(scope)) {
                // This writes into the settings passed in, so the caller's settings keep the
                // AzureResource afterwards.
                settings.set("AzureResource", scope);
            }
        }
        String token = new AzureAuthOperation().getAccessToken(settings, context);
        // A null or empty token is an error, not a result.
        if (StringUtil.isNullOrEmpty(token)) {
            throw ExceptionHelper.create("Unable to retrieve the Azure AD token of the workload identity.");
        }
        return token;
    }
}
