package NorvaNo;

/**
 * How a JSON parser reports a value that occurs more than once in a row (a scalar array):
 * DELIMITED joins the values with the value delimiter into one attribute, PUSH_EACH_ENTRY keeps
 * each value as its own entry of the attribute.
 */
public final class CollectionMode {
    /**
     * These are plain int codes, and the private constructor keeps the class from being
     * instantiated.
     */
    public static final int DELIMITED = 0;
    public static final int PUSH_EACH_ENTRY = 1;

    private CollectionMode() {
    }
}
