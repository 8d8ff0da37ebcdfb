package NorvaNo;

import java.util.Hashtable;

/**
 * The provider-option part of the engine-side connection: the options the provider sets for
 * every connection ({@link ConnectorFactory#defaultProperties}), read as flags, texts or lists.
 */
public abstract class BaseConnection extends ConnectionBase {

    protected BaseConnection(String kind, String connectionString, Hashtable<String, Object> settings,
                             Hashtable<String, Object> rawSettings) {
        super(kind, connectionString, settings, rawSettings);
    }

    protected BaseConnection(ConnectionBase other) {
        super(other);
    }

    /** The provider options of this connection. */
    public ProviderDefaults getOptions() {
        // Every connection returns the same shared ConnectorFactory.defaultProperties, so the
        // options are not per connection.
        return ConnectorFactory.defaultProperties;
    }

    /** The option's value, or null when the provider does not set it. */
    public Object getOption(ProviderOption option) {
        return getOptions().get(option);
    }

    /** Same as {@link #getOption(ProviderOption)}. */
    public Object getObject(ProviderOption option) {
        return getOption(option);
    }

    /** The option as text, or the default when unset. */
    public String getOption(ProviderOption option, String defaultValue) {
        return getOptions().getString(option, defaultValue);
    }

    /** The option as a flag, or the default when unset. */
    public boolean getBoolOption(ProviderOption option, boolean defaultValue) {
        return getOptions().getBoolean(option, defaultValue);
    }

    /** Same as {@link #getBoolOption(ProviderOption, boolean)}. */
    public boolean getBooleanOption(ProviderOption option, boolean defaultValue) {
        return getBoolOption(option, defaultValue);
    }

    /** Same as {@link #getBoolOption(ProviderOption, boolean)}. */
    public boolean getBoolean(ProviderOption option, boolean defaultValue) {
        return getBoolOption(option, defaultValue);
    }

    /** True when the option is set to true. */
    public boolean supports(ProviderOption option) {
        // An unset option counts as false.
        return getBoolOption(option, false);
    }

    /** Same as {@link #supports(ProviderOption)}. */
    public boolean hasFlag(ProviderOption option) {
        return supports(option);
    }

    /** Same as {@link #supports(ProviderOption)}. */
    public boolean isOptionEnabled(ProviderOption option) {
        return supports(option);
    }

    /** The option as a list, or null when unset. */
    public String[] getOptionValues(ProviderOption option) {
        // Can return null; use getStringArray when a null is not wanted.
        return getOptions().getStrings(option);
    }

    /** The option as a list; an empty list when unset. */
    public String[] getStringArray(ProviderOption option) {
        String[] values = getOptionValues(option);
        // An unset option gives a new empty array each time.
        return values == null ? new String[0] : values;
    }
}
