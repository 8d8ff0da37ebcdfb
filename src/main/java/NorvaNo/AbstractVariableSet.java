package NorvaNo;

import java.util.Vector;

/**
 * Base of the variable sets. A set is also an engine item of scripts under its namespace
 * ({@link RsbItem}), so [_about.env] reads the variable env of the "_about" set.
 */
public abstract class AbstractVariableSet implements VariableSet, RsbItem {
    /** The name scripts use for the set, for example "_about". */
    protected String namespace;

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getName() {
        return namespace;
    }

    @Override
    public String[] getAttributeNames() {
        return getNames();
    }

    @Override
    public Vector getValues(String name) {
        String value = getValue(name, false);
        // An unset variable gives null rather than an empty Vector. A set variable gives a Vector
        // of one value.
        if (value == null) {
            return null;
        }
        Vector values = new Vector();
        values.add(value);
        return values;
    }
}
