package NorvaNo;

/**
 * The element that stands for a missing entry of a value (see {@link IndexedElementSource}).
 */
public class NullElement implements Element {
}
