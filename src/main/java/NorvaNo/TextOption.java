package NorvaNo;

/**
 * Marks a failure caused by an interruption.
 */
public class TextOption extends Option {
}
