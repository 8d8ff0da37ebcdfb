package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for getting value
 */
final class ValueHolder {
    /**
     * Mutable holder, so a callee can hand back one side of a comparison through a parameter:
     * the column name for a column, else the value as text.
     */
    public String value;
    /** What the side is: a column, a pseudo column, a list of values (IN) or a single value. */
    public ConfigParser.ValueKind kind;
    /** The values of a list. */
    public List<String> values = new ArrayList<String>();

    /** The values of a list; for a single value, that value alone. */
    public List<String> getValues() {
        if (kind != ConfigParser.ValueKind.LIST && values.isEmpty() && value != null) {
            List<String> one = new ArrayList<String>();
            one.add(value);
            return one;
        }
        return values;
    }

    /** The value as text; a list gives its values separated by commas. */
    public String getText() {
        return kind == ConfigParser.ValueKind.LIST ? String.join(",", values) : value;
    }
}
