/*
 * Gets temporary role keys by posting an AssumeRoleWithWebIdentity form to the security token
 * service. configure prepares the request through the base class, finds the token and the role
 * ARN, builds the form body, and sends it without a signature.
 */
package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Web identity credentials: STS AssumeRoleWithWebIdentity exchanges an OIDC token (the
 * AWSWebIdentityToken setting, else the file named by AWS_WEB_IDENTITY_TOKEN_FILE as on EKS) for
 * the temporary keys of the role (RoleARN, else AWS_ROLE_ARN). The call is not signed.
 */
public class Ec2MetadataCredentials extends StsCredentialsBase {

    @Override
    public void configure(Connection2 connection, RSBItem config) throws RSBException {
        setServiceName("AssumeRoleWithWebIdentity");
        prepareSignedRequest(connection, config);

        // The setting wins. The token file is read only when the setting is empty and the variable
        // is set, and its text is trimmed so that a trailing newline does not end up in the token.
        String token = config.getAttr("AWSWebIdentityToken");
        if (StringUtil.isNullOrEmpty(token) && !StringUtil.isNullOrEmpty(System.getenv("AWS_WEB_IDENTITY_TOKEN_FILE"))) {
            try {
                token = new String(Files.readAllBytes(Paths.get(System.getenv("AWS_WEB_IDENTITY_TOKEN_FILE"))), StandardCharsets.UTF_8).trim();
            } catch (Exception ex) {
                throw ExceptionHelper.create("Could not read the web identity token file: {0}", ex.getMessage());
            }
        }
        if (StringUtil.isNullOrEmpty(token)) {
            throw ExceptionHelper.create("The AWSWebIdentityToken must be specified to use web identity credentials.");
        }
        String roleArn = StringUtil.defaultIfEmpty(config.getAttr("RoleARN"), System.getenv("AWS_ROLE_ARN"));
        if (StringUtil.isNullOrEmpty(roleArn)) {
            throw ExceptionHelper.create("The AWSRoleARN must be specified to use web identity credentials.");
        }
        // Defaults to 3600 seconds, giving DurationSeconds=3600 in the body; a value that is given
        // is passed through as text, only URL-encoded.
        String duration = StringUtil.defaultIfEmpty(config.getAttr("Duration"), "3600");

        String body = "Action=AssumeRoleWithWebIdentity"
                + "&DurationSeconds=" + StringUtil.urlEncode(duration, true)
                + "&RoleArn=" + StringUtil.urlEncode(roleArn, true)
                + "&RoleSessionName=" + StringUtil.urlEncode(getRoleSessionName(config), true)
                + "&Version=2011-06-15"
                + "&WebIdentityToken=" + StringUtil.urlEncode(token, true);
        // Cleared after prepareSignedRequest so the POST goes out with no Authorization header;
        // the token in the body authenticates the call.
        request.setAuthorization(null);
        executeRequest(request, "POST", body, null, true);
    }
}
