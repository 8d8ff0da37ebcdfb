/*
 * Fills an RSBItem with the AWS keys, region, role and session settings a request needs, then
 * picks one credential source from the authentication scheme and identity provider: EC2 roles or
 * web identity, a SAML provider exchanged through STS, Cognito, or static keys with an optional
 * session token and MFA. Values come from the connection settings, and an optional
 * shared-credentials profile takes precedence over them. Temporary credentials are cached in the
 * settings under _accesskey, _secretkey, _sessiontoken and _expires. They are refreshed when the
 * cache is empty or near expiry, and are written over the item's keys at the end of
 * resolveCredentials. EC2 and Cognito refreshes share one static lock.
 */
package NorvaNo;

import java.net.URISyntaxException;
import java.util.Vector;

import NorvaNo.AwsProfileFile.Profile;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Shared credential handling for AWS connections.
 *
 * <ul>
 *   <li>Apply credential-related connection properties onto an {@link RSBItem}.</li>
 *   <li>Resolve static credentials, EC2 role, SAML federation, and AWS Cognito credentials.</li>
 *   <li>Cache and refresh temporary credentials across connections.</li>
 *   <li>Support assume-role workflows.</li>
 * </ul>
 */
public class AwsCredentialUtils {
    /**
     * Each name is copied to the item under the same name, with the profile value first and then
     * the connection setting; when both are empty, the item's attribute is left untouched.
     */
    private static final String[] sessionAttrNames = {
		    "MfaSerialNumber",
		    "MfaToken",
		    "TemporaryTokenDuration",
		    "AwsExternalId",
		    "AWSWebIdentityToken",
		    "PageSize",
		    "Timeout",
		    "Location",
		    "hidingrequest",
		    "hidingresponse"
		};

    /**
     * Key, region and role attributes, each looked up under an AWS-prefixed setting name before
     * the bare one.
     */
    private static final String[] keyAttrNames = {
        "AccessKey",
        "SecretKey",
        "Region",
        "RoleARN",
        "PrincipalARN",
        "UseVirtualHosting"
    };

    /**
     * Synchronization lock used when cached credentials need to be refreshed across connections.
     */
    private static final Object ec2Lock = new Object();
    
    /**
     * Copies standard and federation-specific credential settings into the outbound item and
     * resolves any temporary credentials.
     *
     * @param item Outbound item
     * @param settings Connection settings
     * @throws RSBException Thrown if required settings are missing or credentials cannot be fetched.
     */
    public static void applyCredentials(RSBItem item, ConnectionSettings settings) throws RSBException {
        // The connection's configuration is applied to the item first; resolveCredentials then
        // fills or overwrites credential attributes on that same item.
        ConfigParser.applyConfig(item, settings.getConnection());
        resolveCredentials(item, settings);
    }

    /**
     * Applies credentials from a static connection configuration.
     *
     * @param item Outbound item
     * @param cfg Static connection configuration
     * @throws RSBException Thrown if required settings are missing or credentials cannot be fetched.
     */
    public static void applyCredentialsFromConfig(RSBItem item, Connection2 cfg) throws RSBException {
        resolveCredentials(item, new ConnectionSettings(cfg));
    }

    /**
     * Resolves credentials from connection settings and application-specific credential sources.
     *
     * @param item Outbound item
     * @param settings Connection settings
     * @throws RSBException Thrown if required settings are missing or credentials cannot be fetched.
     */
    public static void resolveCredentials(RSBItem item, ConnectionSettings settings) throws RSBException {
        String authScheme = settings.get("authscheme");

        // Null unless a credentials file path is configured or derivable; when it is null, every
        // later lookup falls back to the connection settings alone.
        Profile awsProf = loadCredentialsProfile(settings);

        // The AWS-prefixed setting is tried first with no profile (AWSAccessKey fills AccessKey,
        // AWSRegion fills Region). Only if that leaves the attribute empty is the bare name tried,
        // and then a profile value wins.
        for (String attrName : keyAttrNames) {
            copySettingAs(settings, null, item, "AWS" + attrName, attrName);
            if (StringUtil.isEmpty(item.getAttr(attrName))) {
                copySettingAs(settings, awsProf, item, attrName, attrName);
            }
        }

        for (String attrName : sessionAttrNames) {
            copySetting(settings, awsProf, item, attrName);
        }

        // An empty override becomes null. A non-empty one with no host is given an https scheme,
        // so a bare host name becomes an https URL.
        String stsEnd = StringUtil.defaultIfEmpty(settings.get("STSEndpointOverride"), null);
        if (stsEnd != null) {
            stsEnd = normalizeEndpoint(stsEnd, "https://");
        }
        // Need to reset to empty when no STSEndpointOverride is passed.
        item.setAttr("STSEndpointOverride", stsEnd);

        // The OAuth access token is used as the web identity token.
        if (StringUtil.equals(authScheme, "Keycloak")) {
            // Setting this flag here makes useWebIdentityAttrs true below, so Keycloak takes the
            // web identity fetch path.
            item.setAttr("UseWebIdentityCredentials", "true");
            copySettingAs(settings, null, item, "oauthaccesstoken", "AWSWebIdentityToken");
        }

        // Carry over the role session name.
        if (!StringUtil.isEmpty(settings.get("_role_session_name"))) {
            // The role session name is copied only when the setting is non-empty; otherwise any
            // value already on the item stays.
            item.setAttr("_role_session_name", settings.get("_role_session_name"));
        }

        // Registers a CONTAINS filter on the item that matches ExpiredTokenException at the
        // /json/__type path.
        StringUtil.addFilter(item,
                new String[0],
                new String[0],
                new String[]{ "/json/__type" },
                new String[]{ "ExpiredTokenException" },
                "CONTAINS");
        
        IdentityProvider identityProvider = IdentityProviderResolver.resolve(settings);
        // UseOriginalCredentials on the item forces a fresh EC2 or web identity fetch and skips
        // the final override with cached keys.
        boolean forceOriginalCredentials = StringUtil.toBoolean(item.getAttr("UseOriginalCredentials"), false);
        boolean useEc2KeyAttrs = StringUtil.equals(authScheme, "AwsEC2Roles")
                || getBooleanSetting(settings, awsProf, "UseEC2Roles", false);
        boolean useWebIdentityAttrs = StringUtil.equals(authScheme, "AwsWebIdentity")
                || StringUtil.toBoolean(item.getAttr("UseWebIdentityCredentials"), false);

        if (useEc2KeyAttrs || useWebIdentityAttrs) {
            // A cached session token counts only when needsTemporaryCredentials is true. Otherwise
            // the fetch path runs, and fetchEc2Credentials still reuses its cache until it nears
            // expiry.
            boolean hasAuthToken = needsTemporaryCredentials(settings) && !StringUtil.isEmpty(settings.get("_sessiontoken"));
            // Fetch EC2 role or web identity credentials unless cached temporary credentials are in use.
            if (forceOriginalCredentials || !hasAuthToken) {
                String credentialType = "Ec2Credentials";
                StsCredentialsBase credentials = null;

                // EC2 roles win when both flags are set; either provider marks the item with the
                // Ec2Credentials flag.
                if (useEc2KeyAttrs) {
                    credentials = new Ec2RolesCredentials();
                } else {
                    credentials = new Ec2MetadataCredentials();
                }
                item.setAttr(credentialType, "true");
                fetchEc2Credentials(settings, item, credentials);
            }
        } else if (identityProvider == IdentityProvider.OKTA
                || identityProvider == IdentityProvider.ADFS
                || identityProvider == IdentityProvider.AZURE_AD
                || identityProvider == IdentityProvider.PING_FEDERATE) {
            // For the SAML providers, the duration setting is passed on as Duration and the item
            // is flagged as temporary before the exchange.
            if (!StringUtil.isEmpty(getSettingValue(settings, awsProf, "TemporaryTokenDuration"))) {
                item.setAttr("Duration", getSettingValue(settings, awsProf, "TemporaryTokenDuration"));
            }
            item.setAttr("TemporaryCredentials", "true");
            fetchSamlCredentials(settings, item);
        } else if (StringUtil.equals(authScheme, "AwsCognitoBasic") || StringUtil.equals(authScheme, "AwsCognitoSrp")) {
            // Cognito writes only into the settings cache; the item receives the keys from the
            // cached-credential override at the end of this method, unless UseOriginalCredentials
            // is set.
            fetchCognitoCredentials(settings);
        } else if (StringUtil.equals(authScheme, "AwsDataZoneIDC")) {
            // No static keys are required for this scheme.
        } else {
            // IAM Roles Anywhere may go on without static keys. Every other scheme reaching this
            // branch needs an access key and a secret key, taken from the item or else from the
            // user and password settings; if neither is there, the call fails.
            boolean roleAssumed = StringUtil.equals(authScheme, "AwsIAMRolesAnywhere");
            
            if (StringUtil.isEmpty(item.getAttr("AccessKey")) && !StringUtil.isEmpty(settings.get("user"))) {
                item.setAttr("AccessKey", settings.get("user"));
            } else if (StringUtil.isEmpty(item.getAttr("AccessKey")) && !roleAssumed) {
                throw ExceptionHelper.create("An Access Key must be specified.");
            }
            if (StringUtil.isEmpty(item.getAttr("SecretKey")) && !StringUtil.isEmpty(settings.get("password"))) {
                item.setAttr("SecretKey", settings.get("password"));
            } else if (StringUtil.isEmpty(item.getAttr("SecretKey")) && !roleAssumed) {
                throw ExceptionHelper.create("A Secret Key must be specified.");
            }

            // SecurityToken (profile first) takes priority over AwsSessionToken; either one marks
            // the item as carrying temporary credentials.
            if (!StringUtil.isEmpty(getSettingValue(settings, awsProf, "SecurityToken"))) {
                item.setAttr("SecurityToken", getSettingValue(settings, awsProf, "SecurityToken"));
                item.setAttr("TemporaryCredentials", "true");
            } else if (!StringUtil.isEmpty(settings.get("AwsSessionToken"))) {
                item.setAttr("SecurityToken", getSettingValue(settings, awsProf, "AwsSessionToken"));
                item.setAttr("TemporaryCredentials", "true");
            }

            // The MFA serial is stored on the item as MfaSerial; the token and duration go to
            // MfaToken and Duration.
            if (!StringUtil.isEmpty(getSettingValue(settings, awsProf, "MfaSerialNumber"))) {
                item.setAttr("MfaSerial", getSettingValue(settings, awsProf, "MfaSerialNumber"));
            }

            if (!StringUtil.isEmpty(getSettingValue(settings, awsProf, "MfaToken"))) {
                item.setAttr("MfaToken", getSettingValue(settings, awsProf, "MfaToken"));
            }

            if (!StringUtil.isEmpty(getSettingValue(settings, awsProf, "TemporaryTokenDuration"))) {
                item.setAttr("Duration", getSettingValue(settings, awsProf, "TemporaryTokenDuration"));
            }
        }

        if (!StringUtil.isEmpty(settings.get("ServerSideEncryption"))) {
            item.setAttr("ServerSideEncryption", settings.get("ServerSideEncryption"));
        }

        // Runs after every branch, so a cache filled by this call or an earlier one replaces
        // static or fetched keys. Each key is replaced separately, and only when its cached value
        // is non-empty.
        if (!forceOriginalCredentials) {
            // Cached temporary credentials override the keys set above.
            if (!StringUtil.isEmpty(settings.get("_accesskey"))) {
                item.setAttr("AccessKey", settings.get("_accesskey"));
            }
            if (!StringUtil.isEmpty(settings.get("_secretkey"))) {
                item.setAttr("SecretKey", settings.get("_secretkey"));
            }
            if (!StringUtil.isEmpty(settings.get("_sessiontoken"))) {
                item.setAttr("SecurityToken", settings.get("_sessiontoken"));
            }
        }
    }

    /**
     * Loads the configured AWS shared-credentials profile, if any.
     *
     * @param settings Connection settings
     * @return Loaded AWS profile or null when no profile file is configured.
     * @throws RSBException Thrown if the AWS profile file cannot be read.
     */
    public static Profile loadCredentialsProfile(ConnectionSettings settings) throws RSBException {
        String filePath = settings.get("AWSCredentialsFile");
        String authScheme = settings.get("authscheme");
        if (StringUtil.isEmpty(filePath) && StringUtil.equals(authScheme, "AWSCredentialsFile")) {
            filePath = StringUtil.getSystemProperty("user.home", null);
            if (!StringUtil.isEmpty(filePath)) {
                if (filePath.indexOf("/") > -1) {
                    filePath += (filePath.endsWith("/") ? "" : "/") + ".aws" + "/" + "credentials";
                } else {
                    filePath += (filePath.endsWith("\\") ? "" : "\\") + ".aws" + "\\" + "credentials";
                }
            }
        }

        if (!StringUtil.isEmpty(filePath)) {
            // The profile name defaults to default; a file without that profile throws rather than
            // returning null.
            String profileName = StringUtil.defaultIfEmpty(settings.get("AWSCredentialsFileProfile"), "default");
            AwsProfileFile awsFile = new AwsProfileFile(filePath);
            if (awsFile.getProfiles().containsKey(profileName)) {
                return awsFile.getProfiles().get(profileName);
            } else {
                throw ExceptionHelper.newException(new ErrorDetail("Couldn't find any configurations for profile [" + profileName + "]."));
            }
        }

        return null;
    }

    /**
     * A profile value wins whenever it is non-null, even if empty, whereas copySettingAs also
     * falls through on an empty profile value.
     */
    private static String getSettingValue(ConnectionSettings settings, Profile awsProf, String attrName) {
        if (awsProf != null && awsProf.get(attrName) != null) {
            return awsProf.get(attrName);
        }
        return settings.get(attrName);
    }

    /**
     * Same precedence as getSettingValue; a profile value is parsed with the same default.
     */
    private static boolean getBooleanSetting(ConnectionSettings settings, Profile awsProf, String attrName, boolean defaultValue) throws RSBException {
        if (awsProf != null && awsProf.get(attrName) != null) {
            return StringUtil.toBoolean(awsProf.get(attrName), defaultValue);
        }
        return settings.getBoolean(attrName, defaultValue);
    }

    private static void copySetting(ConnectionSettings settings, Profile awsProf, RSBItem item, String attrName) throws RSBException {
        copySettingAs(settings, awsProf, item, attrName, attrName);
    }

    /**
     * When both sources are empty, the target attribute is left unchanged, so an earlier value on
     * the item survives.
     */
    private static void copySettingAs(ConnectionSettings settings, Profile awsProf, RSBItem item, String sourceName, String targetName) throws RSBException {
        // Values from the AWS profile take precedence over the connection settings.
        if (awsProf != null && !StringUtil.isEmpty(awsProf.get(sourceName))) {
            item.setAttr(targetName, awsProf.get(sourceName));
        } else if (!StringUtil.isEmpty(settings.get(sourceName))) {
            item.setAttr(targetName, settings.get(sourceName));
        }
    }

    /**
     * Expiry is checked, then checked again under ec2Lock, so that of several callers sharing
     * these settings only the first refreshes and the rest find the cache fresh. The lock is
     * static, so refreshes are serialized across all connections.
     */
    private static void fetchEc2Credentials(ConnectionSettings settings, RSBItem item, StsCredentialsBase client) throws RSBException {
        if (isCredentialExpired(settings)) {
            synchronized (ec2Lock) {
                if (isCredentialExpired(settings)) {
                    String httpPersistent = item.getAttr("usehttpkeepalive");
                    // Keep-alive is disabled while the credentials are fetched.
                    item.setAttr("usehttpkeepalive", "false");
                    client.configure((Connection2) settings.getConnection(), item);
                    // The previous keep-alive value is restored only if it was non-empty; an item
                    // that had none is left with false.
                    if (!StringUtil.isEmpty(httpPersistent)) {
                        item.setAttr("usehttpkeepalive", httpPersistent);
                    }
                    // An empty session token counts as failure, and the cache is left unchanged.
                    if (StringUtil.isEmpty(client.getSessionToken())) {
                        throw ExceptionHelper.create("Unable to get Amazon EC2 credentials. Please make sure a Role is configured.");
                    }
                    settings.set("_accesskey", client.getAccessKeyId());
                    settings.set("_secretkey", client.getSecretAccessKey());
                    settings.set("_sessiontoken", client.getSessionToken());
                    settings.set("_expires", client.getExpiration());
                }
            }
        }
        // Reached whether or not a refresh ran, so a still-valid cache is applied directly.
        item.setAttr("AccessKey", settings.get("_accesskey"));
        item.setAttr("SecretKey", settings.get("_secretkey"));
        item.setAttr("SecurityToken", settings.get("_sessiontoken"));
    }

    /**
     * Determines whether the resolved authentication scheme should be exchanged for STS credentials.
     *
     * @param settings The connection settings.
     * @return True if temporary STS credentials should be requested.
     */
    public static boolean needsTemporaryCredentials(ConnectionSettings settings) {
        // Checks run in order: Okta or ADFS schemes return false, DataZone IDC returns true, and
        // any resolved identity provider returns false. A resolution error is ignored and treated
        // as no provider.
        String authscheme = StringUtil.defaultIfEmpty(settings.get("authscheme"), "").toLowerCase();
        if (StringUtil.containsValue(new String[] { "awsokta", "awsadfs" }, authscheme, true))  {
            return false;
        } else if (StringUtil.equals("awsdatazoneidc", authscheme)) {
            return true;
        }
        try {
            if (IdentityProviderResolver.resolve(settings) != IdentityProvider.NONE) {
                return false;
            }
        } catch (RSBException e) {
        }

        // A profile that fails to load is ignored, so this check never throws.
        Profile prof = null;
        try {
            prof = loadCredentialsProfile(settings);
        } catch (RSBException e) {
        }
        // The role ARN comes from AWSRoleARN (profile first), else from the RoleARN setting.
        boolean hasRoleArn = !StringUtil.isEmpty(StringUtil.defaultIfEmpty(getSettingValue(settings, prof, "AWSRoleARN"), settings.get("RoleARN")));

        if (hasRoleArn) {
            // With a role ARN, root keys, or web identity with a token, need no exchange. Without
            // a role ARN, the TemporaryCredentials scheme needs none either. Otherwise an MFA
            // serial plus token requires an exchange, and a role ARN alone does too.
            if (StringUtil.equals("awsrootkeys", authscheme) || (StringUtil.equals("awswebidentity", authscheme) && !StringUtil.isEmpty(settings.get("AWSWebIdentityToken")))) {
                return false;
            }
        } else if (StringUtil.equals("temporarycredentials", authscheme)) {
            return false;
        }

        if (!StringUtil.isEmpty(settings.get("MfaSerialNumber")) && !StringUtil.isEmpty(settings.get("MfaToken"))) {
            return true;
        }

        return hasRoleArn;
    }

    public static void assumeRoleFromConfig(RSBContext context, Connection2 cfg, RSBItem item, boolean pushOutputItem) throws RSBException {
        fetchTemporaryCredentials(context, new ConnectionSettings(cfg), item, pushOutputItem);
    }

    /**
     * Fetches temporary credentials through IAM Roles Anywhere, an assumed role, or the default-role flow.
     *
     * @param context RSBContext instance.
     * @param settings Connection settings holding the credential cache.
     * @param item Base item used to configure the STS client.
     * @param pushOutputItem Whether the output row should be pushed immediately.
     * @throws RSBException Thrown if STS credentials cannot be retrieved.
     */
    public static void fetchTemporaryCredentials(RSBContext context, ConnectionSettings settings, RSBItem item, boolean pushOutputItem) throws RSBException {
        // Works on a copy of the item, so the RoleARN and TemporaryCredentials set below stay off
        // the caller's item.
        RSBItem credItem = context.createItem();
        StringUtil.copyAttributes(item, credItem, false);
        String accessKeyId = null;
        String secretKey = null;
        String sessionToken = null;
        String expiration = null;
        String roleArn = null;

        // Roles Anywhere signs with the connection's signer and takes the role ARN from the
        // result; its expiration is kept in toString form.
        if (StringUtil.equals(settings.get("authscheme"), "AwsIAMRolesAnywhere")) {
            RolesAnywhereResult credentials = RolesAnywhereRequests.execute((Connection2) settings.getConnection(), RolesAnywhereArgs.createSigner((Connection2) settings.getConnection()));
            accessKeyId = credentials.getAccessKeyId();
            secretKey = credentials.getSecretAccessKey();
            sessionToken = credentials.getSessionToken();
            expiration = credentials.getExpiration().toString();
            roleArn = credentials.getRoleArn();
        } else {
            // Use roleArn if set, otherwise get default credentials or fail on error.
            String foundArn = StringUtil.defaultIfEmpty(StringUtil.defaultIfEmpty(credItem.getAttr("RoleARN"), credItem.getAttr("AWSRoleARN")),
                    StringUtil.defaultIfEmpty(settings.get("RoleARN"), settings.get("AWSRoleARN")));
            // Lookup order is item RoleARN, item AWSRoleARN, setting RoleARN, then setting
            // AWSRoleARN; an empty result selects DefaultRoleCredentials instead of
            // AssumeRoleRequest.
            roleArn = foundArn;
            credItem.setAttr("RoleARN", foundArn);
            credItem.setAttr("TemporaryCredentials", "true");

            StsCredentialsBase credProvider;
            if (!StringUtil.isEmpty(foundArn)) {
                credProvider = new AssumeRoleRequest();
            } else {
                credProvider = new DefaultRoleCredentials();
            }
            credProvider.configure((Connection2) settings.getConnection(), credItem);
            accessKeyId = credProvider.getAccessKeyId();
            secretKey = credProvider.getSecretAccessKey();
            sessionToken = credProvider.getSessionToken();
            expiration = credProvider.getExpiration();
        }

        // Fails only when all four values are empty; a partial result is still cached.
        if (StringUtil.isEmpty(accessKeyId) && StringUtil.isEmpty(secretKey) && StringUtil.isEmpty(sessionToken) && StringUtil.isEmpty(expiration)) {
            throw ExceptionHelper.create("Unable to retrieve temporary credentials with Role: [{0}].", new Object[]{ roleArn });
        }

        // Cached in the settings, so later resolveCredentials and expiry checks on the same
        // settings use these keys.
        settings.set("_accesskey", accessKeyId);
        settings.set("_secretkey", secretKey);
        settings.set("_sessiontoken", sessionToken);
        settings.set("_expires", expiration);

        // The remaining lifetime in milliseconds is expiration minus now, parsed with fractional
        // seconds, unlike the pattern isCredentialExpired uses. An expiration one hour ahead gives
        // about 3600000.
        if (!StringUtil.isEmpty(expiration)) {
            long parsedExpiration = Clock.parse(expiration, "yyyy-MM-dd'T'HH:mm:ss.fffZ").getTimeInMillis();
            long now = Clock.now().getTimeInMillis();
            context.getOutputItem().setAttr("credentialsexpiresin", "" + (parsedExpiration - now));
        }
        // The token string carries all four values as name=value pairs joined by semicolons, under
        // the same names as the settings cache.
        context.getOutputItem().setAttr("credentialstoken",
        		StringUtil.format("_accesskey={0};_secretkey={1};_sessiontoken={2};_expires={3}", 
        				new String[] {accessKeyId, secretKey, sessionToken, expiration }));

        // pushItem runs only when requested; otherwise the attributes stay on the context's output
        // item.
        if (pushOutputItem) {
            context.pushItem();
        }
    }

    private static String normalizeEndpoint(String endpoint, String defaultSchema) throws RSBException {
        try {
            if (!StringUtil.isEmpty(new UrlUtils(endpoint).getHost())) {
                return endpoint;
            } else if (!StringUtil.contains(defaultSchema, "://", false)) {
                return new UrlUtils(defaultSchema + "://" + endpoint).toNormalizedString();
            }
            return new UrlUtils(defaultSchema + endpoint).toNormalizedString();
        } catch (URISyntaxException e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    private static void fetchSamlCredentials(ConnectionSettings settings, RSBItem credItem) throws RSBException {
        // Only an expired or empty cache triggers the SAML login and STS exchange; otherwise the
        // cached keys are applied at the end.
        boolean isExpired = isCredentialExpired(settings);
        HttpTransport ht = settings.getConnection().getTransport();

        if (isExpired) {
            // Provider defaults are applied to the settings and item before the provider is
            // resolved again, so the branches below see them.
            IdentityProviderResolver.applyDefaults(settings, credItem);
            IdentityProvider identityProvider = IdentityProviderResolver.resolve(settings);
            String samlResponse = null;

            if (identityProvider == IdentityProvider.OKTA) {
                OktaSamlProvider provider = new OktaSamlProvider(settings);
                samlResponse = provider.fetchSamlResponse(null);
            } else if (identityProvider == IdentityProvider.ADFS) {
                AdfsSamlProvider sp = new AdfsSamlProvider(settings, "urn:amazon:webservices");
                samlResponse = sp.fetchSamlResponse(null);
            } else if (identityProvider == IdentityProvider.AZURE_AD) {
                // Azure AD takes its assertion from OAuth: the Token attribute, or else
                // OAuthAccessToken, serves as the SAML response.
                OAuthAttributes.applyOAuthContextDefaults(settings, credItem, null, null);
                samlResponse = StringUtil.defaultIfEmpty(credItem.getAttr("Token"), credItem.getAttr("OAuthAccessToken"));
            } else if (identityProvider == IdentityProvider.PING_FEDERATE) {
                PingFederateSamlProvider provider = new PingFederateSamlProvider(settings, settings.get("SSOExchangeUrl"));
                samlResponse = provider.fetchSamlResponse(null);
            }

            if (StringUtil.isEmpty(samlResponse)) {
                throw ExceptionHelper.create("Unable to retrieve the SAML response from the {0} identity provider.", new Object[] { IdentityProviderResolver.getDisplayName(identityProvider) });
            }

            credItem.setAttr("SamlAssertion", samlResponse);

            // If RoleARN or PrincipalARN is not explicitly set then, parse them from the SAMLResponse
            if (StringUtil.isEmpty(credItem.getAttr("RoleARN")) ||
                    StringUtil.isEmpty(credItem.getAttr("PrincipalARN"))) {

                if (ht != null) {
                    ht.log(5, LogCategory.AUTH, "The AWSPrincipalARN or AWSRoleARN connection property is empty. Trying to extract them from the SAML response.");
                }

                // Role and principal are parsed from the assertion only when either is missing.
                // Exactly one pair is accepted; zero pairs also reach the else branch and throw.
                Vector<String[]> roleArns = parseRoleArns(StringUtil.decodeSamlResponse(samlResponse));
                if (roleArns.size() == 1) {
                    credItem.setAttr("RoleARN", roleArns.get(0)[0]);
                    credItem.setAttr("PrincipalARN", roleArns.get(0)[1]);
                } else {
                    if (ht != null) {
                        ht.log(5, LogCategory.AUTH, "Found more than one RoleARN/PrincipalARN pair in the SAML response. Please set AWSPrincipalARN and AWSRoleARN manually.");
                    }
                    throw ExceptionHelper.newException(new ErrorDetail("Found more than one RoleARN/PrincipalARN pair in the SAML response. Please set AWSPrincipalARN and AWSRoleARN manually."));
                }
            }

            StsCredentialsBase samlCredentials = null;
            // UseLakeFormation selects the Lake Formation provider; either provider is configured
            // with the item holding SamlAssertion, RoleARN and PrincipalARN.
            boolean isUsingLakeFormation = settings.getBoolean("UseLakeFormation", false);
            if (isUsingLakeFormation) {
                samlCredentials = new LakeFormationCredentials();
            } else {
                samlCredentials = new SamlRoleCredentials();
            }

            samlCredentials.configure((Connection2) settings.getConnection(), credItem);
            // An empty session token fails the call before anything is cached.
            if (StringUtil.isEmpty(samlCredentials.getSessionToken())) {
                throw ExceptionHelper.create("Unable to retrieve temporary credentials with Role: [{0}].", new Object[] { credItem.getAttr("RoleARN") });
            }
            settings.set("_accesskey", samlCredentials.getAccessKeyId());
            settings.set("_secretkey", samlCredentials.getSecretAccessKey());
            settings.set("_sessiontoken", samlCredentials.getSessionToken());
            settings.set("_expires", samlCredentials.getExpiration());
        }

        credItem.setAttr("AccessKey", settings.get("_accesskey"));
        credItem.setAttr("SecretKey", settings.get("_secretkey"));
        credItem.setAttr("SecurityToken", settings.get("_sessiontoken"));
    }

    /**
     * Checks whether the cached credentials are missing or about to expire, using the ISO-style expiration format.
     */
    public static boolean isCredentialExpired(ConnectionSettings settings) throws RSBException {
        // An empty _expires counts as expired, so the first call on fresh settings always fetches.
        return isExpiredAt(settings, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    private static boolean isExpiredAt(ConnectionSettings settings, String dateTimeFormat) throws RSBException {
        if (StringUtil.isEmpty(settings.get("_expires"))) {
            return true;
        }
        Clock expiration = Clock.parse(settings.get("_expires"), dateTimeFormat);
        Clock now = Clock.now();
        // Returns true once fewer than 120 milliseconds remain or the time has passed: an expiry
        // at now plus 100 gives true, and at now plus 5000 gives false.
        return ((expiration.getTimeInMillis() - now.getTimeInMillis()) < 120);
    }

    private static Vector<String[]> parseRoleArns(String samlResponse) throws RSBException {
        Vector<String[]> foundArns = new Vector<String[]>();
        XmlDocument xmldoc = new XmlDocument(null);

        xmldoc.load(samlResponse);
        String responsePath = null;
        // Either the samlp or the saml2p root prefix is accepted; when neither is present, the
        // method throws.
        for (String prefix : new String[]{ "/samlp:Response", "/saml2p:Response" }) {
            if (xmldoc.exists(prefix)) {
                responsePath = prefix;
                break;
            }
        }

        if (StringUtil.isEmpty(responsePath)) {
            throw ExceptionHelper.newException(new ErrorDetail("Getting Arn is failed. The XPath is not found."));
        }

        boolean isFound = false;
        xmldoc.select(responsePath + "/Assertion/AttributeStatement");
        int statementCount = xmldoc.count();
        int i = 0;
        // Statements are scanned in order, stopping at the first with an entry named Name whose
        // value is the AWS role attribute URI. Because i++ runs once more after the inner break, i
        // ends as the 1-based index of that statement, so a match in the first statement leaves i
        // = 1.
        for (i = 0; i < statementCount && !isFound; i++) {
            xmldoc.select(responsePath + "/Assertion/AttributeStatement/["+(i+1)+"]");
            int attrCount = xmldoc.childCount();
            for (int j = 0; j < attrCount; j++) {
                // It find the Arn attribute in the index of AttributeStatement child.
                if (StringUtil.equals("Name", xmldoc.nameAt(j)) && StringUtil.equals("https://aws.amazon.com/SAML/Attributes/Role", xmldoc.valueAt(j))) {
                    isFound = true;
                    break;
                }
            }
        }

        // Arn Attribute is not found.
        if (!isFound) {
            throw ExceptionHelper.newException(new ErrorDetail("Getting Arn failed. The Arn Attribute was not found."));
        }

        // It finds the Arn values in the AttributeValue i-th of AttributeStatement.
        xmldoc.select(responsePath + "/Assertion/AttributeStatement/["+i+"]");
        // Each child value of the matched statement is read as a comma-separated pair of ARNs;
        // anything other than two parts throws.
        int attrValueCount = xmldoc.count();
        for (int j = 0; j < attrValueCount; j++) {
            xmldoc.select(responsePath + "/Assertion/AttributeStatement/["+i+"]/["+(j+1)+"]");
            String arns = xmldoc.text();
            String[] roleArnAndPrincipalArn = StringUtil.split(arns, ",");
            if (roleArnAndPrincipalArn == null || roleArnAndPrincipalArn.length != 2) {
                throw ExceptionHelper.newException(new ErrorDetail("Getting Arn failed. The Arn format is incorrect. arns:" + arns));
            }

            String[] arn = null;
            // Pairs are ordered role first, principal second, so a saml-provider,role pair is
            // swapped. A pair matching neither order is skipped without error.
            if (roleArnAndPrincipalArn[0].contains(":role") && roleArnAndPrincipalArn[1].contains(":saml-provider")) {
                arn = roleArnAndPrincipalArn;
            } else if (roleArnAndPrincipalArn[1].contains(":role") && roleArnAndPrincipalArn[0].contains(":saml-provider")) {
                arn = new String[] { roleArnAndPrincipalArn[1], roleArnAndPrincipalArn[0] };
            }

            if (arn != null) {
                foundArns.add(arn);
            }
        }
        return foundArns;
    }

    private static void fetchCognitoCredentials(ConnectionSettings settings) throws RSBException {
        // Cognito expirations are parsed with the UNIX pattern; the refresh is double-checked
        // under the same lock as EC2.
        if (isExpiredAt(settings, "UNIX")) {
            synchronized (ec2Lock) {
                if (isExpiredAt(settings, "UNIX")) {
                    CognitoAuthenticator authenticator = new CognitoAuthenticator(settings);
                    authenticator.fetchCredentials();
                    if (StringUtil.isEmpty(authenticator.getSessionToken())) {
                        throw ExceptionHelper.create("Unable to retrieve the temporary AWS credentials from AWS Cognito.");
                    }
                    settings.set("_accesskey", authenticator.getAccessKeyId());
                    settings.set("_secretkey", authenticator.getSecretKey());
                    settings.set("_sessiontoken", authenticator.getSessionToken());
                    settings.set("_expires", authenticator.getExpiration());
                }
            }
        }
    }

}
