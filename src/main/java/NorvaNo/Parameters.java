package NorvaNo;

import java.util.ArrayList;

/**
 * The parameter values a statement runs with, in the order of its placeholders.
 */
public class Parameters extends ArrayList<Parameter> {
    private static final long serialVersionUID = 1L;

    public Parameters() {
        super();
    }

    public Parameters(int capacity) {
        super(capacity);
    }
}
