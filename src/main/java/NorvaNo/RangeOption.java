package NorvaNo;

/**
 * Marks a recoverable failure. start and end hold the retry count and the wait time in
 * milliseconds (-1 when not given); mapping is the retry rule that set them, if any.
 */
public class RangeOption extends Option {
    /**
     * -1 means not given; end follows the same rule.
     */
    int start = -1;
    int end = -1;
    ErrorRetryRule mapping;
}
