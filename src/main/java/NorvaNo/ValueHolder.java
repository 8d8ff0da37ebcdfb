package NorvaNo;

/**
 * Helper class for getting value
 */
final class ValueHolder {
    /**
     * Mutable holder, so a callee can hand back a ClauseType through a parameter.
     */
    public ClauseType value;
}
