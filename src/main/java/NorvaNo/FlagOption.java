package NorvaNo;

/**
 * Marks a data failure, such as a key that does not exist or a feature the data does not support.
 */
public class FlagOption extends Option {
}
