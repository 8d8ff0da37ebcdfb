package NorvaNo;

/**
 * Marks a failure that may be retried as it is.
 */
public class RetryableOption extends Option {
}
