package NorvaNo;

import java.util.Hashtable;

/**
 * The layouts of the type-specific data of SSH channel requests, by "request:field" key (see
 * {@link SshRequestFormats}). A layout lists the fields up to and including the keyed one: "%"
 * starts it, then s (string), i (uint32) or f (boolean), comma separated ("%s,i,i" for
 * pty-req:terminalheightrows).
 */
final class FormatTable {
    /** Every layout registered, by key. */
    static final Hashtable<String, String> ALL = new Hashtable<String, String>();

    private FormatTable() {
    }

    static void register(Hashtable formats, String key, String format) {
        formats.put(key, format);
        // The key is stored lower case so layoutOf finds it whatever case the request is written
        // in. A later layout under the same key replaces the earlier one.
        ALL.put(key.toLowerCase(), format);
    }

    /** The full layout of the request: the longest one registered for a field of it, or null. */
    static String layoutOf(String request) {
        String prefix = request.toLowerCase() + ":";
        String best = null;
        for (java.util.Map.Entry<String, String> e : ALL.entrySet()) {
            // The longest layout covers the most fields, since each lists the fields up to its
            // own.
            if (e.getKey().startsWith(prefix) && (best == null || e.getValue().length() > best.length())) {
                best = e.getValue();
            }
        }
        return best;
    }
}
