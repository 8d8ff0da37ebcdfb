package NorvaNo;

/**
 * Marks a failure raised for a retry, which loops that already retried strip before passing
 * the error on.
 */
public class NumericOption extends Option {
}
