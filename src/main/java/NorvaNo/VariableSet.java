package NorvaNo;

import java.util.Vector;

/**
 * A named set of read-mostly variables, such as the "_about" set of the runtime environment
 * ({@link ServerInfoVariables}): scripts read them as [_about.name], SHOW VARIABLES lists them.
 */
public interface VariableSet {
    /**
     * The value of the variable, or null for a name the set does not know.
     *
     * @param encode whether the value is wanted encoded for output (sets that hold plain values
     *     ignore it)
     */
    String getValue(String name, boolean encode);

    /** The names of the variables matching the name ("*" for all); exclude inverts the match. */
    Vector getNames(String name, boolean exclude);

    /** Sets a variable; read-only sets ignore it. */
    void setValue(String name, String value);

    /** A new set of the same kind under the name; copy asks for the values to be copied. */
    VariableSet newInstance(String name, boolean copy);

    /** The value of the variable as it is. */
    default String getValue(String name) {
        // Unencoded, for callers that only want the plain value.
        return getValue(name, false);
    }

    /** The names of all the variables. */
    default String[] getNames() {
        Vector names = getNames("*", false);
        // A null list of names gives an empty array instead of failing.
        String[] out = new String[names == null ? 0 : names.size()];
        for (int i = 0; i < out.length; i++) {
            // The raw Vector may hold other objects; String.valueOf turns each into text, and a
            // null element into "null".
            out[i] = String.valueOf(names.get(i));
        }
        return out;
    }
}
