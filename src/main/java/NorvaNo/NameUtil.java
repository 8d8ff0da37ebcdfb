package NorvaNo;

/**
 * Normalises the names statements use for parameters and columns.
 */
public class NameUtil {
    /**
     * The bare name: surrounding spaces, a leading "@" and identifier quotes ([], "", ``) removed.
     */
    public static String normalize(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (n.startsWith("@")) {
            n = n.substring(1);
        }
        return IdentifierUtil.normalizeIdentifier(n);
    }
}
