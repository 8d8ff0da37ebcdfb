package NorvaNo;

/** The plain host-side global settings: the Java system properties of the process, by name. */
public final class GlobalSettings {
    private GlobalSettings() {
    }

    /** The setting's value, or null when it is not set. */
    public static String get(String name) {
        // A null name gives null here instead of the exception System.getProperty throws for it.
        return name == null ? null : System.getProperty(name);
    }
}
