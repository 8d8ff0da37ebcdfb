package NorvaNo;

import rssbus.RSBException;

/**
 * The inputs of an IAM Roles Anywhere CreateSession call, read from the connection:
 * AWSCertificate (+Password), AWSPrivateKey (+Password), AWSProfileARN, AWSRoleARN,
 * AWSTrustAnchorARN, AWSSessionDuration (seconds, 3600 by default) and AWSRegion. The endpoint is
 * https://rolesanywhere.(region domain) unless RolesAnywhereEndpointOverride names another.
 */
public class RolesAnywhereArgs {
    private String certificateStore;
    private String certificatePassword;
    private String privateKeyStore;
    private String privateKeyPassword;
    private String profileArn;
    private String roleArn;
    private String trustAnchorArn;
    private int duration;
    private String region;
    private String endpoint;
    private Clock date;

    /** The arguments of the connection's settings, dated now (UTC). */
    public static RolesAnywhereArgs createSigner(Connection2 connection) throws RSBException {
        RolesAnywhereArgs a = new RolesAnywhereArgs();
        a.certificateStore = connection.getProperty("AWSCertificate");
        a.certificatePassword = connection.getProperty("AWSCertificatePassword");
        a.privateKeyStore = connection.getProperty("AWSPrivateKey");
        a.privateKeyPassword = connection.getProperty("AWSPrivateKeyPassword");
        a.profileArn = connection.getProperty("AWSProfileARN");
        a.roleArn = connection.getProperty("AWSRoleARN");
        a.trustAnchorArn = connection.getProperty("AWSTrustAnchorARN");
        a.duration = connection.getInt("AWSSessionDuration", 3600);
        // The region is resolved first because the default endpoint is built from the resolved
        // region.
        a.region = RegionUtils.resolve(connection.getProperty("AWSRegion"));
        // An empty override counts as unset, so the region's endpoint is used.
        a.endpoint = StringUtil.defaultIfEmpty(connection.getProperty("RolesAnywhereEndpointOverride"),
                "https://rolesanywhere." + RegionUtils.toDomain(a.region));
        // The date is fixed when the arguments are made, not when a request is sent.
        a.date = Clock.now().toUtc();
        // Checks run only after every setting is read, and the first missing one in this order is
        // reported. Passwords, duration and region are not checked.
        String[][] required = { { "AWSCertificate", a.certificateStore }, { "AWSPrivateKey", a.privateKeyStore },
                { "AWSProfileARN", a.profileArn }, { "AWSRoleARN", a.roleArn }, { "AWSTrustAnchorARN", a.trustAnchorArn } };
        for (String[] r : required) {
            if (StringUtil.isNullOrEmpty(r[1])) {
                // {0} takes the setting name, for example "The AWSRoleARN must be specified to use
                // IAM Roles Anywhere."
                throw ExceptionHelper.create("The {0} must be specified to use IAM Roles Anywhere.", r[0]);
            }
        }
        return a;
    }

    public String getCertificateStore() {
        return certificateStore;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    public String getPrivateKeyStore() {
        return privateKeyStore;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public String getProfileArn() {
        return profileArn;
    }

    public String getRoleArn() {
        return roleArn;
    }

    public String getTrustAnchorArn() {
        return trustAnchorArn;
    }

    /** The session length in seconds. */
    public int getDuration() {
        return duration;
    }

    /** The region code, for example us-east-1. */
    public String getRegion() {
        return region;
    }

    /** The base URL of the Roles Anywhere service (no trailing "/"). */
    public String getEndpoint() {
        return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    /** The time of the request (UTC). */
    public Clock getDate() {
        return date;
    }
}
