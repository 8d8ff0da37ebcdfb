package NorvaNo;

/**
 * Keys that a ConfigurationSource resolves. Both name the text of an error message, which the
 * source looks up by the default text itself.
 */
public final class ConfigKeys {
    public static final String CACHE_KEY = "message";
    public static final String OVERRIDABLE = CACHE_KEY;

    private ConfigKeys() {
    }
}
