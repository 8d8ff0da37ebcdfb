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

    /** The values by parameter name (parameters without a name or a value left out). */
    public java.util.Hashtable<String, Object> getProperties() {
        java.util.Hashtable<String, Object> values = new java.util.Hashtable<String, Object>();
        for (Parameter p : this) {
            // A parameter without a name or value is skipped, since a Hashtable accepts neither
            // null keys nor null values.
            if (p != null && p.getName() != null && p.getValue() != null) {
                values.put(p.getName(), p.getValue());
            }
        }
        return values;
    }
}
