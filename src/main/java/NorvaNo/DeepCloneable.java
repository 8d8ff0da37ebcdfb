package NorvaNo;

/**
 * An object whose clone() returns a deep copy, so the copy can be changed without touching the
 * original (query nodes, typed values, parameter sets).
 */
public interface DeepCloneable {
    /**
     * Changing the returned copy must not change the original.
     */
    Object clone();
}
