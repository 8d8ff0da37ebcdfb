package NorvaNo;

import java.util.Locale;

/**
 * Base of the components that work with a cipher setting: it keeps the component the settings
 * belong to and the object it acts for, and compares algorithm names.
 */
class CipherComponentBase {

    /** The component whose settings these are. */
    protected final Object base;
    /** The object the component acts for. */
    protected final Object instance;

    public CipherComponentBase(Object base, Object instance) {
        this.base = base;
        this.instance = instance;
    }

    /**
     * True when the setting names the algorithm: case does not matter, nor '-' and '_' ("aes-128"
     * names AES128).
     */
    protected boolean equalsAlgorithm(String setting, String algorithm) {
        // A null never matches, not even another null.
        if (setting == null || algorithm == null) {
            return false;
        }
        // "aes-128", "AES_128" and " Aes128 " all become AES128. Locale.ROOT keeps the
        // upper-casing independent of the default locale.
        return normalize(setting).equals(normalize(algorithm));
    }

    private static String normalize(String name) {
        return name.trim().replace("-", "").replace("_", "").toUpperCase(Locale.ROOT);
    }
}
