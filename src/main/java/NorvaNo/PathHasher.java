package NorvaNo;

/**
 * How element paths are compared (the XPathHashingAlgorithm input): algorithm 1 compares paths as
 * written, algorithm 2 (the default) ignores case. The version is the format of the paths, 1 for
 * "/a/b" paths.
 */
public class PathHasher {
    private final int algorithm;
    private final int version;

    public PathHasher(int algorithm, int version) {
        this.algorithm = algorithm;
        this.version = version;
    }

    /** Whether two paths name the same element under this hasher's rule. */
    boolean same(String a, String b) {
        // Null matches only null, under either algorithm.
        if (a == null || b == null) {
            return a == b;
        }
        // Any algorithm other than 2 compares exactly, case included.
        return algorithm == 2 ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    int getVersion() {
        return version;
    }
}
