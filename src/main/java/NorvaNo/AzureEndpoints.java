package NorvaNo;

/**
 * The Azure AD (Microsoft Entra ID) login endpoints of the Azure environments: GLOBAL
 * (login.microsoftonline.com), CHINA (login.chinacloudapi.cn), USGOVT and USGOVTDOD
 * (login.microsoftonline.us) and GERMANY (login.microsoftonline.de). An environment given as an
 * http(s) URL is taken as its login endpoint, which points the driver at another authority.
 */
public final class AzureEndpoints {
    private AzureEndpoints() {
    }

    /** The login endpoint of the environment (GLOBAL when empty or unknown), without a trailing "/". */
    public static String getLoginUrl(String environment) {
        String env = environment == null ? "" : environment.trim();
        // The scheme is matched case-insensitively; trailing slashes are dropped because
        // getTokenUrl joins with "/".
        if (env.regionMatches(true, 0, "http://", 0, 7) || env.regionMatches(true, 0, "https://", 0, 8)) {
            while (env.endsWith("/")) {
                env = env.substring(0, env.length() - 1);
            }
            return env;
        }
        switch (env.toUpperCase()) {
            case "CHINA":
                return "https://login.chinacloudapi.cn";
            case "USGOVT":
            case "USGOVTDOD":
            // USGOVTHIGH shares the US government login host.
            case "USGOVTHIGH":
                return "https://login.microsoftonline.us";
            case "GERMANY":
                return "https://login.microsoftonline.de";
            default:
                return "https://login.microsoftonline.com";
        }
    }

    /**
     * The token endpoint of the tenant ("common" when empty): /oauth2/token for version 1,
     * /oauth2/v2.0/token for version 2.
     */
    public static String getTokenUrl(String environment, String tenant, int version) {
        String t = StringUtil.isNullOrEmpty(tenant) ? "common" : tenant.trim();
        return getLoginUrl(environment) + "/" + t + (version == 2 ? "/oauth2/v2.0/token" : "/oauth2/token");
    }
}
