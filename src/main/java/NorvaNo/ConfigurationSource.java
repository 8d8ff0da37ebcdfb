package NorvaNo;

/**
 * A source that may replace a value: given a key and the default value, it returns the value to
 * use, or the default when it has none.
 */
public interface ConfigurationSource {
    /**
     * Must return defaultValue itself when the source holds nothing for the key.
     */
    String resolve(String key, String defaultValue);
}
