package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The credentials of the IAM role attached to the EC2 instance, read from the instance metadata
 * service (IMDSv2): a session token (PUT /latest/api/token), the role name
 * (/latest/meta-data/iam/security-credentials/) and that role's temporary keys. The service is at
 * http://169.254.169.254 unless the MetadataEndpointOverride setting names another base URL.
 */
public class Ec2RolesCredentials extends StsCredentialsBase {
    /** The instance metadata service of EC2 (and Azure). */
    static final String METADATA_ENDPOINT = "http://169.254.169.254";

    @Override
    public void configure(Connection2 connection, RSBItem config) throws RSBException {
        String base = CloudCredentials.metadataEndpoint(connection, config, METADATA_ENDPOINT);

        ArrayList<String> headers = new ArrayList<String>();
        headers.add("X-aws-ec2-metadata-token-ttl-seconds");
        // The session token is asked to live 21600 seconds, six hours.
        headers.add("21600");
        // The token is trimmed because it goes into a header on the next two requests.
        String token = executeRequest(metadataRequest(connection, config, base + "/latest/api/token"), "PUT", null, headers, false).trim();

        headers = new ArrayList<String>();
        headers.add("X-aws-ec2-metadata-token");
        headers.add(token);
        String roles = executeRequest(metadataRequest(connection, config, base + "/latest/meta-data/iam/security-credentials/"), "GET", null, headers, false);
        // One role name a line; an instance has at most one role.
        String role = roles == null ? "" : roles.trim();
        // Only the first line is used: "roleA\nroleB" gives "roleA".
        int eol = role.indexOf('\n');
        if (eol >= 0) {
            role = role.substring(0, eol).trim();
        }
        // An empty list means no role is attached. The error comes before the key request is
        // tried.
        if (StringUtil.isNullOrEmpty(role)) {
            throw ExceptionHelper.create("Unable to get Amazon EC2 credentials. Please make sure a Role is configured.");
        }
        // The role name is encoded into the path, and the same token header is sent.
        executeRequest(metadataRequest(connection, config, base + "/latest/meta-data/iam/security-credentials/" + StringUtil.encode(role)),
                "GET", null, headers, true);
    }

    private HttpRequestSettings metadataRequest(Connection2 connection, RSBItem config, String url) throws RSBException {
        HttpRequestSettings settings = new HttpRequestSettings(config, connection.getTransport());
        settings.setUrl(url);
        // Metadata requests carry no authorization header; the session token header is all they
        // use.
        settings.setAuthorization(null);
        // The metadata service answers at once or not at all.
        settings.setTimeout(Math.min(settings.getTimeout() <= 0 ? 5 : settings.getTimeout(), 5));
        addSignedHeaderNames(settings);
        settings.setGzipRequest(false);
        return settings;
    }
}
