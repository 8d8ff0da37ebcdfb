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

    /** Engine flags switched on or off while the engine runs (see set). */
    private static final java.util.Hashtable<Integer, Boolean> switched = new java.util.Hashtable<Integer, Boolean>();

    /**
     * Whether the feature is on: as set with set, else the engine optimizations 40 (iterators keep
     * shallow copies of items) and 41 (iterators push copies of items) are on, and any other code
     * is on as isFeatureEnabled says.
     */
    static boolean isEnabled(int flag) {
        Boolean v = switched.get(flag);
        if (v != null)
            return v;
        if (flag == 40 || flag == 41)
            return true;
        return isFeatureEnabled(flag);
    }

    /** Switches a feature on or off for the rest of the process. */
    static void set(int flag, boolean value) {
        switched.put(flag, value);
    }

    /** A copy of the run options, for a context started from another. */
    static ContextOptions copyOptions(ContextOptions options) {
        return options == null ? new ContextOptions() : options.copy();
    }

    /** A copy of the context settings. */
    static ContextSettings copy(ContextSettings settings) {
        return settings == null ? new ContextSettings() : settings.copy();
    }
}
