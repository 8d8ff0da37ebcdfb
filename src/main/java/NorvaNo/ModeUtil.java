package NorvaNo;

/**
 * Reads the option bits a statement runs with. Bit 1 marks a batch run: the statement runs once
 * for each set of parameter values, so values are bound per run and not checked up front.
 */
public class ModeUtil {
    public static final int BATCH = 1;

    public static boolean isBatch(int options) {
        return (options & BATCH) != 0;
    }
}
