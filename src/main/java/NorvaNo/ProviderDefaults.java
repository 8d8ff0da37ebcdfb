package NorvaNo;

import java.util.Hashtable;

/**
 * The values of provider options ({@link ProviderOption}): flags, names, lists and classes the
 * provider sets for every connection ({@link ConnectorFactory#defaultProperties}).
 */
public class ProviderDefaults {
    /**
     * Hashtable takes no null key or value, so set removes an option rather than storing null, and
     * a null option fails.
     */
    private final Hashtable<ProviderOption, Object> values = new Hashtable<ProviderOption, Object>();

    /** Sets an option; a null value removes it. */
    public void set(ProviderOption option, Object value) {
        if (value == null) {
            values.remove(option);
        } else {
            values.put(option, value);
        }
    }

    /** The option's value, or null when it is not set. */
    public Object get(ProviderOption option) {
        return values.get(option);
    }

    /**
     * The option read as a flag: a Boolean as it is, a text "true"/"false" (any case); the default
     * when unset or of another kind.
     */
    public boolean getBoolean(ProviderOption option, boolean defaultValue) {
        Object value = values.get(option);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Text is read by ConnectionBase.toBoolean, which is given the default to use.
            return ConnectionBase.toBoolean((String) value, defaultValue);
        }
        return defaultValue;
    }

    /** The option read as text; a list gives its first entry; the default when unset. */
    public String getString(ProviderOption option, String defaultValue) {
        Object value = values.get(option);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String[]) {
            String[] list = (String[]) value;
            // An empty list counts as unset: [] gives the default, while ["a", "b"] gives "a".
            return list.length == 0 ? defaultValue : list[0];
        }
        return value.toString();
    }

    /** The option read as a list; a single text is a list of one; null when unset. */
    public String[] getStrings(ProviderOption option) {
        Object value = values.get(option);
        if (value == null) {
            return null;
        }
        if (value instanceof String[]) {
            // The stored array itself is returned, so changing its entries changes the option.
            return (String[]) value;
        }
        // Any other value becomes a list of one: Boolean true gives ["true"].
        return new String[] { value.toString() };
    }

    /**
     * Whether the provider reaches its data through a remote service rather than through scripts
     * run in this process. This provider runs its scripts in process, so it is never remote.
     */
    public boolean isRemote() {
        return false;
    }
}
