package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The cloud credentials of a connection's own requests, by its AuthScheme (and ConnectionType):
 * <ul>
 * <li>AWS (AwsTempCredentials, AwsCredentialsFile, AwsRootKeys, AwsEC2Roles, AwsWebIdentity,
 * AwsIAMRolesAnywhere, AwsCognitoBasic/Srp, and the SAML schemes Okta, ADFS, PingFederate): the
 * keys are resolved by {@link AwsCredentialUtils} (a role is assumed when one is set) and each
 * request is signed with Signature Version 4.</li>
 * <li>Azure AD (AzureAD, AzureServicePrincipal, AzureServicePrincipalCert, AzureMSI): a bearer
 * token from {@link AzureAuthOperation}.</li>
 * <li>Google (GCPInstanceAccount, AWSWorkloadIdentity, AzureWorkloadIdentity, and OAuthJWT with a
 * service account key, OAuthJWTCertType GOOGLEJSON/GOOGLEJSONBLOB): a bearer token from
 * {@link GoogleAuthOperation}.</li>
 * <li>SharePoint (ConnectionType SharePoint REST/SOAP with user and password, or ADFS on
 * premise): the security cookies of {@link CookiePersistence}.</li>
 * </ul>
 * Tokens and temporary keys are kept on the connection until shortly before they expire. The
 * requests the sign-in flows send themselves get none of this.
 */
public final class CloudCredentials {
    /** Set while a sign-in flow runs on the thread, so its own requests are sent as they are. */
    private static final ThreadLocal<Boolean> IN_FLOW = new ThreadLocal<Boolean>();

    /** Tokens are renewed this long before they expire. */
    private static final long MARGIN_MILLIS = 5 * 60 * 1000L;

    private CloudCredentials() {
    }

    /**
     * The headers a request of the connection gets for its cloud credentials (Authorization, and
     * for AWS x-amz-date, x-amz-content-sha256 and x-amz-security-token); empty when the
     * connection uses none of these schemes.
     *
     * @param payload the body the request sends (null for none), as sent
     */
    public static Map<String, String> requestHeaders(HttpTransport transport, String verb, String url, byte[] payload)
            throws RSBException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        ConnectionBase base = transport == null ? null : transport.getConnection();
        // A sign-in flow's own requests come back through here and get no headers, so fetching a
        // token never recurses into fetching a token.
        if (!(base instanceof Connection2) || Boolean.TRUE.equals(IN_FLOW.get())) {
            return headers;
        }
        Connection2 connection = (Connection2) base;
        String scheme = StringUtil.defaultIfEmpty(connection.getProperty("AuthScheme"), "");
        String type = StringUtil.defaultIfEmpty(connection.getProperty("ConnectionType"), "");
        // Set only after the early return, so only the outermost call on a thread sets and clears
        // the mark.
        IN_FLOW.set(Boolean.TRUE);
        try {
            // Order matters: AzureAD on Amazon S3 is AWS and must be tested before Azure, and ADFS
            // on SharePoint fails the AWS test and reaches the SharePoint branch.
            if (isAws(scheme, type)) {
                signAws(transport, connection, verb, url, payload, headers);
            } else if (isAzure(scheme)) {
                headers.put("Authorization", "Bearer " + azureToken(transport, connection, url));
            } else if (isGoogle(scheme, connection)) {
                headers.put("Authorization", "Bearer " + googleToken(transport, connection));
            } else if (isSharePoint(scheme, type, connection)) {
                String cookies = sharePointCookies(transport, connection, url);
                if (!StringUtil.isNullOrEmpty(cookies)) {
                    headers.put("Cookie", cookies);
                }
            }
        } finally {
            // Cleared in finally, so a flow that throws does not leave the thread skipping
            // credentials on every later request.
            IN_FLOW.remove();
        }
        return headers;
    }

    /**
     * Whether the connection's requests get their credentials here (its AuthScheme and
     * ConnectionType are among the ones above), so other per-connection schemes leave them alone.
     */
    public static boolean handles(ConnectionBase connection) {
        if (!(connection instanceof Connection2)) {
            return false;
        }
        Connection2 c = (Connection2) connection;
        String scheme = StringUtil.defaultIfEmpty(c.getProperty("AuthScheme"), "");
        String type = StringUtil.defaultIfEmpty(c.getProperty("ConnectionType"), "");
        return isAws(scheme, type) || isAzure(scheme) || isGoogle(scheme, c) || isSharePoint(scheme, type, c);
    }

    /** Whether a sign-in flow of this class runs on the thread; its requests carry no connection credentials. */
    public static boolean inSignIn() {
        return Boolean.TRUE.equals(IN_FLOW.get());
    }

    static boolean isAws(String scheme, String type) {
        String s = scheme.toLowerCase(Locale.ROOT);
        // AWSWorkloadIdentity starts with "aws" but is a Google scheme, so it is left to isGoogle.
        if (s.startsWith("aws") && !s.equals("awsworkloadidentity")) {
            return true;
        }
        if (s.equals("okta") || s.equals("adfs") || s.equals("pingfederate")) {
            // The SAML schemes sign in to AWS, except ADFS on a SharePoint site.
            return !type.toLowerCase(Locale.ROOT).startsWith("sharepoint");
        }
        // AzureAD is AWS only on an Amazon S3 connection; elsewhere it is the Azure bearer scheme.
        return s.equals("azuread") && type.equalsIgnoreCase("Amazon S3");
    }

    static boolean isAzure(String scheme) {
        return StringUtil.containsIgnoreCase(new String[] { "AzureAD", "AzureServicePrincipal", "AzureServicePrincipalCert", "AzureMSI" }, scheme);
    }

    /** The Google schemes, and OAuthJWT with a Google service account key (OAuthJWTCertType GOOGLEJSON or GOOGLEJSONBLOB). */
    static boolean isGoogle(String scheme, Connection2 connection) {
        if (scheme.equalsIgnoreCase("OAuthJWT")) {
            // The prefix matches both GOOGLEJSON and GOOGLEJSONBLOB; an unset cert type makes
            // OAuthJWT not Google.
            return StringUtil.defaultIfEmpty(connection.getProperty("OAuthJWTCertType"), "").toUpperCase(Locale.ROOT).startsWith("GOOGLEJSON");
        }
        return StringUtil.containsIgnoreCase(new String[] { "GCPInstanceAccount", "AWSWorkloadIdentity", "AzureWorkloadIdentity" }, scheme);
    }

    static boolean isSharePoint(String scheme, String type, Connection2 connection) {
        if (!type.toLowerCase(Locale.ROOT).startsWith("sharepoint")) {
            return false;
        }
        if (scheme.equalsIgnoreCase("ADFS")) {
            return true;
        }
        // Apart from ADFS, cookies need an empty or Basic scheme, a User, and an edition other
        // than SharePointOnPremise.
        return (scheme.isEmpty() || scheme.equalsIgnoreCase("Basic"))
                && !StringUtil.isNullOrEmpty(connection.getProperty("User"))
                && !StringUtil.equalsIgnoreCase(connection.getProperty("SharePointEdition"), "SharePointOnPremise");
    }

    // ------------------------------------------------------------------------------------------
    // AWS

    private static void signAws(HttpTransport transport, Connection2 connection, String verb, String url, byte[] payload,
            Map<String, String> headers) throws RSBException {
        RSBItem item = awsCredentials(transport, connection);
        String accessKey = item.getAttr("AccessKey");
        String secretKey = item.getAttr("SecretKey");
        String token = item.getAttr("SecurityToken");
        String region = RegionUtils.resolve(item.getAttr("Region"));
        // One timestamp feeds both the x-amz-date header and the signature; two readings could
        // straddle a second and break the signature.
        Clock now = Clock.now().toUtc();
        String amzDate = now.format("yyyyMMdd'T'HHmmss'Z'");
        // A request without a body is hashed as zero bytes, as Signature Version 4 requires.
        String payloadHash = RegionUtils.hex(RegionUtils.sha256(payload == null ? new byte[0] : payload));

        // The signed values must equal the headers sent, so the token is added to both maps or to
        // neither.
        Hashtable<String, String> signed = new Hashtable<String, String>();
        signed.put("host", RegionUtils.hostOf(url));
        signed.put("x-amz-date", amzDate);
        signed.put("x-amz-content-sha256", payloadHash);
        if (!StringUtil.isNullOrEmpty(token)) {
            signed.put("x-amz-security-token", token);
        }
        String authorization = RegionUtils.authorizationForHash(serviceOf(url, connection), accessKey, secretKey, now,
                region, verb, url, payloadHash, signed);
        headers.put("x-amz-date", amzDate);
        headers.put("x-amz-content-sha256", payloadHash);
        if (!StringUtil.isNullOrEmpty(token)) {
            headers.put("x-amz-security-token", token);
        }
        headers.put("Authorization", authorization);
    }

    /**
     * The connection's AWS keys on an item (AccessKey, SecretKey, SecurityToken, Region):
     * {@link AwsCredentialUtils#applyCredentials} resolves them (EC2, web identity, SAML and
     * Cognito keys are fetched and cached there); when the connection asks for temporary
     * credentials (a role ARN, an MFA token, Roles Anywhere) they are fetched once and again
     * shortly before they expire.
     */
    static RSBItem awsCredentials(HttpTransport transport, Connection2 connection) throws RSBException {
        // Locks on the transport, as the Azure, Google and SharePoint paths do, so concurrent
        // requests on one transport resolve credentials one at a time.
        synchronized (transport) {
            RSBContext context = contextFor(connection);
            ConnectionSettings settings = new ConnectionSettings(connection);
            RSBItem item = context.createItem();
            AwsCredentialUtils.applyCredentials(item, settings);
            boolean rolesAnywhere = StringUtil.equals(settings.get("authscheme"), "AwsIAMRolesAnywhere");
            // Temporary keys are refetched when no expiry is recorded, when it cannot be parsed,
            // or when it falls within five minutes.
            if ((rolesAnywhere || AwsCredentialUtils.needsTemporaryCredentials(settings)) && expired(settings.get("_expires"))) {
                // The base keys, not an earlier session's, sign the request for new ones.
                RSBItem base = context.createItem();
                base.setAttr("UseOriginalCredentials", "true");
                AwsCredentialUtils.applyCredentials(base, settings);
                AwsCredentialUtils.fetchTemporaryCredentials(context, settings, base, false);
                // A fresh item is filled from the settings after the fetch, so it carries the keys
                // just obtained rather than the earlier ones.
                item = context.createItem();
                AwsCredentialUtils.applyCredentials(item, settings);
            }
            if (StringUtil.isNullOrEmpty(item.getAttr("AccessKey")) || StringUtil.isNullOrEmpty(item.getAttr("SecretKey"))) {
                throw ExceptionHelper.create("No AWS credentials could be resolved for the connection.");
            }
            return item;
        }
    }

    /**
     * The AWS service of a URL, for the signature's scope: s3 for S3 hosts, execute-api for API
     * Gateway, else the first label of an amazonaws.com host; execute-api for other hosts. The
     * AWSServiceName setting names it when set.
     */
    static String serviceOf(String url, Connection2 connection) {
        String named = connection.getProperty("AWSServiceName");
        if (!StringUtil.isNullOrEmpty(named)) {
            return named;
        }
        String host;
        try {
            // A URL that does not parse, or has no host, falls back to execute-api.
            host = StringUtil.defaultIfEmpty(java.net.URI.create(url).getHost(), "").toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ex) {
            return "execute-api";
        }
        // Checked first: an API Gateway host such as abc123.execute-api.us-east-1.amazonaws.com
        // would otherwise yield its API id, abc123.
        if (host.contains("execute-api")) {
            return "execute-api";
        }
        // Also before the generic rule: mybucket.s3.us-east-1.amazonaws.com must give s3, not the
        // bucket name.
        if (host.startsWith("s3.") || host.startsWith("s3-") || host.contains(".s3.") || host.contains(".s3-")) {
            return "s3";
        }
        if (host.endsWith(".amazonaws.com") || host.endsWith(".amazonaws.com.cn")) {
            // For example sqs.us-east-1.amazonaws.com gives sqs; the suffix test guarantees a dot.
            return host.substring(0, host.indexOf('.'));
        }
        return "execute-api";
    }

    // ------------------------------------------------------------------------------------------
    // Azure AD

    private static String azureToken(HttpTransport transport, Connection2 connection, String url) throws RSBException {
        synchronized (transport) {
            // Cached per transport under one name, so a token is reused for every URL on the
            // transport until near expiry, whatever resource it was issued for.
            String token = cached(transport, "azuread");
            if (token != null) {
                return token;
            }
            ConnectionSettings settings = new ConnectionSettings(connection);
            if (StringUtil.isNullOrEmpty(settings.get("AzureResource"))) {
                settings.set("AzureResource", resourceFor(settings, url));
            }
            token = new AzureAuthOperation().getAccessToken(settings, contextFor(connection));
            if (StringUtil.isNullOrEmpty(token)) {
                throw ExceptionHelper.create("Unable to retrieve access token.");
            }
            // Expiry comes from the token's exp claim, or one hour from now when it has none.
            keep(transport, "azuread", token, jwtExpiry(token, 3600));
            return token;
        }
    }

    /**
     * The resource an Azure AD token is for when AzureResource is not set: the one of an Azure
     * storage connection type, else the origin of the request URL.
     */
    static String resourceFor(ConnectionSettings settings, String url) {
        String type = StringUtil.defaultIfEmpty(settings.get("ConnectionType"), "").toLowerCase(Locale.ROOT);
        if (type.startsWith("azure") || type.contains("onelake") || type.contains("sharepoint") || type.contains("onedrive")) {
            return AzureSettings.resourceOf(settings);
        }
        try {
            java.net.URI u = java.net.URI.create(url);
            return u.getScheme() + "://" + u.getRawAuthority() + "/";
        } catch (IllegalArgumentException ex) {
            return AzureSettings.resourceOf(settings);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Google

    private static String googleToken(HttpTransport transport, Connection2 connection) throws RSBException {
        synchronized (transport) {
            String token = cached(transport, "google");
            if (token != null) {
                return token;
            }
            RSBContext context = contextFor(connection);
            RSBItem input = context.createItem();
            input.setAttr("AuthScheme", connection.getProperty("AuthScheme"));
            input.setAttr("scope", StringUtil.defaultIfEmpty(connection.getProperty("Scope"), "https://www.googleapis.com/auth/cloud-platform"));
            if (StringUtil.equalsIgnoreCase(connection.getProperty("AuthScheme"), "OAuthJWT")) {
                // a service account key: the JWT bearer grant, signed with the key
                input.setAttr("oauth_use_jwt", "true");
                input.setAttr("use_google_json_key", "true");
                input.setAttr("jwt_cert_store", connection.getProperty("OAuthJWTCert"));
                if (StringUtil.equalsIgnoreCase(connection.getProperty("OAuthJWTCertType"), "GOOGLEJSONBLOB")) {
                    input.setAttr("jwt_cert_store_type", "PEMKEY_BLOB");
                }
                input.setAttr("jwt_subject", connection.getProperty("OAuthJWTSubject"));
                input.setAttr("jwt_validity_time", connection.getProperty("OAuthJWTValidityTime"));
            }
            RSBItem[] result = context.getFeed(new GoogleAuthOperation(), input);
            // An empty feed or a missing authtoken is a failure, not an anonymous request.
            token = result.length > 0 ? result[0].getAttr("authtoken") : null;
            if (StringUtil.isNullOrEmpty(token)) {
                throw ExceptionHelper.create("Unable to retrieve the Google access token.");
            }
            int expiresIn = StringUtil.toInt(result[0].getAttr("expires_in"), 3600);
            // expires_in is in seconds, defaulting to 3600; 3599 keeps the token until now plus
            // 3,599,000 ms, less the margin on reads. The 1000L keeps the product in long.
            keep(transport, "google", token, Clock.now().getTimeInMillis() + expiresIn * 1000L);
            return token;
        }
    }

    // ------------------------------------------------------------------------------------------
    // SharePoint

    private static String sharePointCookies(HttpTransport transport, Connection2 connection, String url) throws RSBException {
        synchronized (transport) {
            RSBContext context = contextFor(connection);
            RSBItem item = context.createItem();
            item.setAttr("user", connection.getProperty("User"));
            item.setAttr("password", connection.getProperty("Password"));
            String site = connection.getProperty("StorageBaseURL");
            if (StringUtil.isNullOrEmpty(site)) {
                java.net.URI u = java.net.URI.create(url);
                // Without StorageBaseURL, the site is the request URL's origin, as in resourceFor.
                site = u.getScheme() + "://" + u.getRawAuthority() + "/";
            }
            item.setAttr("siteurl", site);
            // SharePointOnline and no SSO are the defaults when those properties are unset.
            item.setAttr("edition", StringUtil.defaultIfEmpty(connection.getProperty("SharePointEdition"), "SharePointOnline"));
            item.setAttr("usesso", StringUtil.defaultIfEmpty(connection.getProperty("SSO"), "false"));
            copy(connection, item, "stsURL", "STSURL");
            copy(connection, item, "SSOLoginUrl", "SSOLoginURL");
            copy(connection, item, "SSOProperties", "SSOProperties");
            copy(connection, item, "timeout", "Timeout");
            CookiePersistence.persistCookies(context, item, connection);
            return item.getAttr("cookies");
        }
    }

    private static void copy(Connection2 connection, RSBItem item, String name, String property) throws RSBException {
        String value = connection.getProperty(property);
        if (!StringUtil.isNullOrEmpty(value)) {
            item.setAttr(name, value);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Shared

    /**
     * The base URL of an instance metadata service: the MetadataEndpointOverride setting (the
     * item's, else the connection's), else the given default; without a trailing "/".
     */
    static String metadataEndpoint(ConnectionBase connection, RSBItem config, String defaultEndpoint) throws RSBException {
        // The item's setting wins over the connection's; a null item or connection is skipped.
        String value = config == null ? null : config.getAttr("MetadataEndpointOverride");
        if (StringUtil.isNullOrEmpty(value) && connection != null) {
            value = connection.getProperty("MetadataEndpointOverride");
        }
        if (StringUtil.isNullOrEmpty(value)) {
            value = defaultEndpoint;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * A context for running the sign-in operations with the connection as its "connection"; its
     * current call is this class, as for an operation a script called.
     */
    static RSBContext contextFor(Connection2 connection) throws RSBException {
        ScriptEngine engine = new ScriptEngine(null, null, null, 0);
        engine.connection = connection;
        RSBContext context = engine.createInitialContext();
        ((RSBContextImpl) context).getSession().callStack.push(CloudCredentials.class.getName());
        return context;
    }

    private static String cached(HttpTransport transport, String name) {
        Object token = transport.getValue(name + ".token");
        Object expires = transport.getValue(name + ".expires");
        // Served only while more than five minutes remain; values of other types count as absent.
        // An expiry four minutes ahead forces a new token.
        if (token instanceof String && expires instanceof Long
                && ((Long) expires).longValue() - MARGIN_MILLIS > Clock.now().getTimeInMillis()) {
            return (String) token;
        }
        return null;
    }

    private static void keep(HttpTransport transport, String name, String token, long expiresAt) {
        transport.setValue(name + ".token", token);
        transport.setValue(name + ".expires", Long.valueOf(expiresAt));
    }

    /** Whether cached AWS temporary keys are missing or expire within the margin. */
    static boolean expired(String expires) {
        if (StringUtil.isNullOrEmpty(expires)) {
            return true;
        }
        try {
            // Same five-minute margin as cached tokens, so keys are renewed before a request can
            // outlive them.
            return Clock.parse(expires).getTimeInMillis() - MARGIN_MILLIS < Clock.now().getTimeInMillis();
        } catch (IllegalArgumentException ex) {
            return true;
        }
    }

    /** The exp claim of a JWT in epoch milliseconds; now plus the default seconds for other tokens. */
    static long jwtExpiry(String token, int defaultSeconds) {
        long fallback = Clock.now().getTimeInMillis() + defaultSeconds * 1000L;
        // The dot is escaped because split takes a regex; a token without a dot, such as an opaque
        // one, uses the fallback.
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return fallback;
        }
        try {
            // Base64.getUrlDecoder accepts the unpadded base64url a JWT payload uses; bad input
            // throws IllegalArgumentException, caught below.
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(claims);
            // exp is in seconds, so exp 1000 gives 1,000,000 ms. An out-of-range number throws
            // NumberFormatException, an IllegalArgumentException, so it also falls back.
            return m.find() ? Long.parseLong(m.group(1)) * 1000L : fallback;
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
