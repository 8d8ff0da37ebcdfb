package NorvaNo;

import java.util.Locale;

/**
 * The Microsoft Graph endpoint of an Azure environment (AzureEnvironment): GLOBAL, USGOVT,
 * USGOVTDOD or CHINA. A value that is a URL is taken as the endpoint itself (a private or test
 * deployment). The endpoint ends with "/".
 */
public final class EndpointResolver {
    private EndpointResolver() {
    }

    public static String resolve(String environment) {
        // Null and blank fall through to the global endpoint.
        String env = environment == null ? "" : environment.trim();
        if (env.regionMatches(true, 0, "http://", 0, 7) || env.regionMatches(true, 0, "https://", 0, 8)) {
            return env.endsWith("/") ? env : env + "/";
        }
        // Locale.ROOT keeps the comparison independent of the default locale; GLOBAL, empty and
        // unknown names all give the global endpoint.
        switch (env.toUpperCase(Locale.ROOT)) {
            case "USGOVT":
                return "https://graph.microsoft.us/";
            case "USGOVTDOD":
                return "https://dod-graph.microsoft.us/";
            case "CHINA":
                return "https://microsoftgraph.chinacloudapi.cn/";
            default:
                return "https://graph.microsoft.com/";
        }
    }
}
