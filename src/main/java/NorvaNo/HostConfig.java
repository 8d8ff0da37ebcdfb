package NorvaNo;

import java.util.Hashtable;

/**
 * The plain host-side reader of the host's configuration string ("name=value;...", see
 * {@link ConfigParser#parse}): the values by name, any case.
 */
final class HostConfig {
    private final Hashtable<String, String> values = new Hashtable<String, String>();

    /** @throws IllegalArgumentException when the text is not a valid configuration string */
    HostConfig(String config) {
        for (String[] pair : ConfigParser.parsePairs(config)) {
            // Names are lower-cased here and in get, so any case matches. A repeated name keeps
            // its last value.
            values.put(pair[0].toLowerCase(), pair[1]);
        }
    }

    /** The value of the name (any case), or null when it is not given. */
    String get(String name) {
        return name == null ? null : values.get(name.toLowerCase());
    }
}
