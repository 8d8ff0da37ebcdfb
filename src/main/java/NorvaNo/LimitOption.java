package NorvaNo;

/**
 * Marks a failure caused by a limit being reached.
 */
public class LimitOption extends Option {
}
