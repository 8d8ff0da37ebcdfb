package NorvaNo;

import java.util.Locale;

/**
 * The host names of Azure storage accounts by Azure environment (AzureEnvironment: GLOBAL, CHINA,
 * USGOVT, USGOVTDOD).
 */
public final class AzureDomains {
    private AzureDomains() {
    }

    /** The storage suffix of the environment ("core.windows.net" for GLOBAL). */
    public static String suffixFor(String environment) {
        // Null or blank counts as GLOBAL, and case is ignored, so "china" matches CHINA.
        String env = environment == null ? "" : environment.trim().toUpperCase(Locale.ROOT);
        if (env.equals("CHINA")) {
            return "core.chinacloudapi.cn";
        }
        if (env.equals("USGOVT") || env.equals("USGOVTDOD")) {
            return "core.usgovcloudapi.net";
        }
        return "core.windows.net";
    }

    /**
     * The Data Lake Gen2 host of the account: the one the URI names after "@"
     * ("abfss://fs@acct.dfs.core.windows.net/..."), else "account.dfs." and the suffix.
     */
    public static String domainFor(String uri, String account, String environment) {
        if (uri != null) {
            int at = uri.indexOf('@');
            int scheme = uri.indexOf("://");
            // Only an "@" after "://" can name a host, so an "@" inside the scheme part is
            // ignored.
            if (at > scheme && scheme >= 0) {
                int slash = uri.indexOf('/', at);
                String host = slash < 0 ? uri.substring(at + 1) : uri.substring(at + 1, slash);
                if (host.contains(".")) {
                    return host;
                }
            }
        }
        // For example, account "acct" with CHINA gives "acct.dfs.core.chinacloudapi.cn".
        return account + ".dfs." + suffixFor(environment);
    }
}
