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

    /** The value named so (for example "@p1"), ignoring case; null when there is none. */
    public Parameter find(String name) {
        for (Parameter p : this) {
            if (p != null && p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
