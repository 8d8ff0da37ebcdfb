package NorvaNo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The values of a row, or of a group of rows, in order: what the row engine's expressions and
 * filters pass around.
 */
public class Value extends ArrayList<Object> {

    public Value() {
    }

    /**
     * Copies the values in the collection's iteration order.
     */
    public Value(Collection<?> values) {
        super(values);
    }
}
