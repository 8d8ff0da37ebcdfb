package NorvaNo;

import rssbus.RSBException;

/**
 * The temporary credentials an IAM Roles Anywhere CreateSession call returns
 * (credentialSet[0].credentials and its roleArn).
 */
public class RolesAnywhereResult {
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;
    private String expiration;
    private String roleArn;

    /** Reads the JSON answer; an answer without keys is an error carrying its message. */
    public static RolesAnywhereResult fromResponse(String response) throws RSBException {
        JsonPath json = new JsonPath();
        json.setLenient(true);
        json.setBody(response);
        json.parse();
        // JsonPath indexes from 1 here, so [1] is the first credential set.
        String prefix = "/json/credentialSet[1]/";
        if (!json.exists(prefix + "credentials/accessKeyId")) {
            // Falls back to the whole response text when it has no message field.
            String message = json.exists("/json/message") ? text(json, "/json/message") : response;
            throw ExceptionHelper.create("IAM Roles Anywhere returned no credentials: {0}", message);
        }
        RolesAnywhereResult r = new RolesAnywhereResult();
        r.accessKeyId = text(json, prefix + "credentials/accessKeyId");
        r.secretAccessKey = text(json, prefix + "credentials/secretAccessKey");
        r.sessionToken = text(json, prefix + "credentials/sessionToken");
        String exp = text(json, prefix + "credentials/expiration");
        // Kept in the yyyy-MM-dd'T'HH:mm:ss.fffZ form the credential cache reads back.
        r.expiration = StringUtil.isNullOrEmpty(exp) ? "" : Clock.parse(exp).toUtc().format("yyyy-MM-dd'T'HH:mm:ss.fff'Z'");
        // An absent roleArn gives an empty string, never null.
        r.roleArn = json.exists(prefix + "roleArn") ? text(json, prefix + "roleArn") : "";
        return r;
    }

    private static String text(JsonPath json, String path) throws RSBException {
        // A missing path gives "" rather than null. select moves the reader's position, so each
        // read selects its own path first.
        if (!json.exists(path)) {
            return "";
        }
        json.select(path);
        return json.getText();
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /** The expiration time in UTC (yyyy-MM-dd'T'HH:mm:ss.fffZ). */
    public String getExpiration() {
        return expiration;
    }

    public String getRoleArn() {
        return roleArn;
    }
}
