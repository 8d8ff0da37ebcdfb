package NorvaNo;

// Consumers of this class can call individual methods to determine if
// certain FEATURES are available.
public class FeatureFlags {
    
    /**
     * Throws if the environment has no SERVER_SOFTWARE setting.
     */
    static boolean isDesktopServer() {
        ServerEnvironment environment = ConfigProvider.getEnvironment();
        if ( environment != null ) {
            String serverSoftware = environment.getSettings().get("SERVER_SOFTWARE");
            if ( serverSoftware.startsWith("RSSBus Desktop Server") )
                return true;
        }
        return false;
    }

    /**
     * Feature codes not listed here are off. Code 1 is off on the desktop server, code 9 is on
     * only there, and the rest are always on.
     */
    static boolean isFeatureEnabled(final int flags) {
        boolean v = false;
        switch (flags) {
            case 1:
                v = !isDesktopServer();
                break;
            case 2:
                v = true;
                break;
            case 3:
                v = true;
                break;
            case 4:
                v = true;
                break;
            case 5:
                v = true;
                break;
            case 7:
                v = true;
                break;
            case 8:
                v = true;
                break;
            case 9:
                v = isDesktopServer();
                break;
            case 10:
                v = true;
                break;
            case 12:
                v = true;
                break;
            default:
                break;
        }
        return v;
    }
}
