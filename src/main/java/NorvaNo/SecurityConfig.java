package NorvaNo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Hashtable;

/**
 * The plain host-side security settings of the process (such as UseManagedSecurityAPI):
 * {@link #config(String)} sets one ("name=value") or reads one ("name"); {@link #revert(int)}
 * undoes the last changes this object made.
 */
public class SecurityConfig {
    /**
     * One table is shared by all instances in the process; every read and write locks on it.
     */
    private static final Hashtable<String, String> SETTINGS = new Hashtable<String, String>();

    /** The changes of this object, latest first: {name, value before (null when unset)}. */
    private final Deque<String[]> changes = new ArrayDeque<String[]>();

    /** With "name=value" sets the setting and returns ""; with "name" returns its value ("" when unset). */
    public String config(String setting) {
        if (setting == null) {
            return "";
        }
        int eq = setting.indexOf('=');
        synchronized (SETTINGS) {
            if (eq < 0) {
                // Names are trimmed and lower-cased, so "UseManagedSecurityAPI" and
                // "usemanagedsecurityapi " are one setting. Values are only trimmed.
                String v = SETTINGS.get(setting.trim().toLowerCase());
                return v == null ? "" : v;
            }
            String name = setting.substring(0, eq).trim().toLowerCase();
            // The old value is saved before the write, so revert can restore it or remove a
            // setting that was unset.
            changes.push(new String[] { name, SETTINGS.get(name) });
            SETTINGS.put(name, setting.substring(eq + 1).trim());
            return "";
        }
    }

    /** Undoes the last count changes this object made. */
    public void revert(int count) {
        synchronized (SETTINGS) {
            // A count larger than the changes made stops when none are left. Changes made by other
            // instances are never undone.
            for (int i = 0; i < count && !changes.isEmpty(); i++) {
                String[] change = changes.pop();
                if (change[1] == null) {
                    SETTINGS.remove(change[0]);
                } else {
                    SETTINGS.put(change[0], change[1]);
                }
            }
        }
    }
}
