package NorvaNo;

/**
 * How a {@link BaseRule} is decided.
 */
public enum RuleResult {
    /**
     * There are only two outcomes; no undecided value exists.
     */
    YES,
    NO
}
