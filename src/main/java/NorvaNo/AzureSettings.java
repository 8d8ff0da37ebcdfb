package NorvaNo;

import java.security.MessageDigest;
import java.util.Base64;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The Azure AD settings of a connection for a token request: the resource the token is for and
 * the OAuth settings the request item gets. There are no built-in client ids here: the client id
 * and secret always come from the OAuthClientId and OAuthClientSecret properties.
 */
public class AzureSettings {
    private ConnectionSettings settings;
    private String resource;

    /**
     * A request item with the connection's settings (the context's "connection"); the settings are
     * loaded into it.
     */
    public RSBItem createItem(RSBContext context) throws RSBException {
        RSBItem item = context.createItem();
        Connection2 connection = (Connection2) context.getObject("connection");
        // A connection that already is a ConnectionSettings is used as it is; any other connection
        // is wrapped in a new ConnectionSettings first.
        ConnectionSettings cs = connection instanceof ConnectionSettings ? (ConnectionSettings) connection : new ConnectionSettings(connection);
        load(context, item, cs);
        return item;
    }

    /**
     * Remembers the connection's settings, works out the resource, and copies the OAuth settings
     * the token request reads onto the item where it has none: oauthclientid, oauthclientsecret,
     * GrantType (OAuthGrantType; always CLIENT for the service principal schemes), OAuthRefreshToken, verifier,
     * CallbackURL, OAuthEndpointVersion, Scope, user and password. For the SAML_1 grant the user's
     * federation server is looked up (see {@link WsTrustClient#authenticateFederated}).
     */
    public void load(RSBContext context, RSBItem args, ConnectionSettings settings) throws RSBException {
        // The getters below read these settings. Before load, getDefaultClientSecret gives null
        // and the client id getters throw.
        this.settings = settings;
        this.resource = resourceOf(settings);
        String scheme = settings.get("authscheme");
        fill(args, "oauthclientid", settings.get("OAuthClientId"));
        fill(args, "oauthclientsecret", settings.get("OAuthClientSecret"));
        // The service principal schemes always use the client credentials grant.
        String grant = settings.get("OAuthGrantType");
        // The scheme is matched ignoring case. For these two schemes CLIENT replaces any
        // OAuthGrantType the settings name.
        if (StringUtil.equalsIgnoreCase(scheme, "AzureServicePrincipal") || StringUtil.equalsIgnoreCase(scheme, "AzureServicePrincipalCert")) {
            grant = "CLIENT";
        }
        // fill never overwrites, so a GrantType already on the item wins, even over CLIENT.
        fill(args, "GrantType", grant);
        fill(args, "OAuthRefreshToken", settings.get("OAuthRefreshToken"));
        fill(args, "verifier", settings.get("OAuthVerifier"));
        fill(args, "CallbackURL", settings.get("CallbackURL"));
        fill(args, "OAuthEndpointVersion", settings.get("OAuthEndpointVersion"));
        fill(args, "Scope", settings.get("Scope"));
        fill(args, "user", settings.get("user"));
        fill(args, "password", settings.get("password"));
        // The federation lookup runs only for the SAML_1 grant and only when no wstrust_stsurl is
        // on the item; a given STS URL skips it.
        if (StringUtil.equalsIgnoreCase(args.getAttr("GrantType"), "SAML_1") && StringUtil.isNullOrEmpty(args.getAttr("wstrust_stsurl"))) {
            // The WS-Trust endpoint of the user's federation server, found through the user realm.
            if (!WsTrustClient.authenticateFederated(args, args, settings)) {
                throw ExceptionHelper.newException(new ErrorDetail.Builder()
                        .formatMessage("The SAML_1 grant needs a user of a federated domain; the domain of [{0}] is not federated.", args.getAttr("user"))
                        .category(ErrorCategory.OAUTH).code(196611).build());
            }
        }
    }

    /**
     * An attribute the item already has always wins. A null or empty value never sets, clears or
     * overwrites anything.
     */
    private static void fill(RSBItem item, String name, String value) throws RSBException {
        if (StringUtil.isNullOrEmpty(item.getAttr(name)) && !StringUtil.isNullOrEmpty(value)) {
            item.setAttr(name, value);
        }
    }

    /**
     * The resource of the token: the AzureResource setting, else the one of the connection type
     * (Azure Storage for blobs, files and Data Lake Gen2, Data Lake for Gen1, Microsoft Graph for
     * SharePoint and OneDrive), else Azure Resource Manager.
     */
    static String resourceOf(ConnectionSettings settings) {
        String resource = settings.get("AzureResource");
        if (!StringUtil.isNullOrEmpty(resource)) {
            return resource;
        }
        // A missing ConnectionType becomes "" and falls through to Azure Resource Manager. The
        // type is lower-cased, so the checks below ignore case.
        String type = StringUtil.defaultIfEmpty(settings.get("ConnectionType"), "").toLowerCase();
        // "gen1" is tested before the "azure" prefix. A type like "AzureDataLakeGen1" therefore
        // gets the Data Lake resource, not Azure Storage.
        if (type.contains("gen1")) {
            return "https://datalake.azure.net/";
        } else if (type.startsWith("azure") || type.contains("onelake")) {
            return "https://storage.azure.com/";
        } else if (type.contains("sharepoint") || type.contains("onedrive")) {
            return "https://graph.microsoft.com/";
        }
        return "https://management.azure.com/";
    }

    /** The resource the token is for (after load). */
    public String getResource() {
        return resource;
    }

    /** The client id of the public-client flows (password, SAML): the OAuthClientId property. */
    public String getPublicClientId() throws RSBException {
        return requireClientId();
    }

    /** The client id used when the request names none: the OAuthClientId property. */
    public String getDefaultClientId() throws RSBException {
        return requireClientId();
    }

    /** The client secret used with the default client id: the OAuthClientSecret property. */
    public String getDefaultClientSecret() {
        return settings == null ? null : settings.get("OAuthClientSecret");
    }

    private String requireClientId() throws RSBException {
        // Without settings (before load) this throws the same error as an empty OAuthClientId.
        String id = settings == null ? null : settings.get("OAuthClientId");
        if (StringUtil.isNullOrEmpty(id)) {
            throw ExceptionHelper.newException(new ErrorDetail.Builder()
                    .message("The OAuthClientId must be specified to authenticate with Azure AD.")
                    .category(ErrorCategory.OAUTH).code(196611).build());
        }
        return id;
    }

    /**
     * The x5t of the OAuthJWTCert certificate (OAuthJWTCertPassword, OAuthJWTCertSubject): the
     * base64url SHA-1 hash of its DER form, as Azure AD expects in a client assertion header.
     */
    public static String getCertificateThumbprint(ConnectionSettings settings) throws RSBException {
        CertificateManager cert = new CertificateManager();
        // An empty OAuthJWTCertSubject becomes "*".
        cert.loadCertificate(99, settings.get("OAuthJWTCert"), settings.get("OAuthJWTCertPassword"),
                StringUtil.defaultIfEmpty(settings.get("OAuthJWTCertSubject"), "*"));
        try {
            byte[] der = cert.getCertificate().getEncoded();
            // SHA-1 gives 20 bytes, so the thumbprint is always 27 base64url characters without
            // '=' padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(der));
        } catch (Exception ex) {
            // Any failure while encoding or hashing is rethrown as an RSBException.
            throw ExceptionHelper.asRsbExceptionDefault(ex);
        }
    }
}
