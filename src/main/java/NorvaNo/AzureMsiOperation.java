/*
 * Builds the metadata-service token URL for the requested resource, sends one GET with the
 * connection's HTTP settings, and pushes the JSON answer as an output item.
 * AzureOAuthRequest.jsonFields reads both the success answer and the error answer.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * Gets a token for the Resource input from the Azure managed identity of the machine: the
 * instance metadata service (http://169.254.169.254/metadata/identity/oauth2/token, or the base
 * URL of the MetadataEndpointOverride setting), with the Metadata header. A user-assigned
 * identity is chosen by the OAuthClientId property. Pushes OAuthAccessToken and ExpiresIn.
 */
public class AzureMsiOperation implements RSBOperation {

    @Override
    public String info() {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        Connection2 connection = (Connection2) context.getObject("connection");
        // Without a Resource input, the token is asked for the Azure management endpoint.
        String resource = StringUtil.defaultIfEmpty(context.getInput("Resource"), "https://management.azure.com/");
        String base = CloudCredentials.metadataEndpoint(connection, context.getInputItem(), Ec2RolesCredentials.METADATA_ENDPOINT);
        String url = base + "/metadata/identity/oauth2/token?api-version=2018-02-01&resource=" + StringUtil.urlEncode(resource, true);
        // A null connection is allowed; then no client id is sent and default request settings are
        // used.
        String clientId = connection == null ? null : connection.getProperty("OAuthClientId");
        if (!StringUtil.isNullOrEmpty(clientId)) {
            url += "&client_id=" + StringUtil.urlEncode(clientId, true);
        }

        HttpRequestSettings request = connection == null ? new HttpRequestSettings() : ConfigParser.createRequestSettings(connection);
        request.setUrl(url);
        request.setAccept("application/json");
        request.setHeader("Metadata", "true");
        // Marks the token fields of the answer as sensitive.
        request.setSensitiveResponseAttributes("access_token,refresh_token");
        HttpExchange exchange = new HttpExchange(request, true);
        HttpExecutor executor = new HttpExecutor();
        String answer;
        try {
            answer = executor.execute(exchange, "GET");
        } catch (RSBException ex) {
            // The error body is read after a failure. Only when it has an error field is a new
            // OAUTH error thrown with that error and any description; otherwise the original
            // exception propagates. The finally block closes the exchange on both paths.
            java.util.Map<String, String> err = AzureOAuthRequest.jsonFields(executor.readErrorBody());
            if (!StringUtil.isNullOrEmpty(err.get("error"))) {
                throw ExceptionHelper.newException(new ErrorDetail.Builder()
                        .message("Failed to get the Azure managed identity token: " + err.get("error")
                                + (StringUtil.isNullOrEmpty(err.get("error_description")) ? "" : " : " + err.get("error_description")))
                        .category(ErrorCategory.OAUTH).code(196612).build());
            }
            throw ex;
        } finally {
            exchange.close();
        }
        java.util.Map<String, String> fields = AzureOAuthRequest.jsonFields(answer);
        // A successful answer without access_token is still an error, and ExpiresIn is -1 when
        // expires_in is absent.
        if (StringUtil.isNullOrEmpty(fields.get("access_token"))) {
            throw ExceptionHelper.newException(new ErrorDetail.Builder()
                    .message("Unable to retrieve access token.").category(ErrorCategory.OAUTH).code(196612).build());
        }
        context.setOutput("OAuthAccessToken", fields.get("access_token"));
        context.setOutput("ExpiresIn", StringUtil.defaultIfEmpty(fields.get("expires_in"), "-1"));
        context.pushItem();
    }
}
