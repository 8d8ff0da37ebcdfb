package NorvaNo;

/**
 * Evaluates query nodes uniformly: conditions through canHandle/create, other nodes through
 * isValid/getDataType.
 */
public final class Filter {
    private Filter() {
    }

    /** True when the node can be evaluated now. */
    public static boolean matches(AbstractQueryNode node, boolean initial) {
        if (node == null) {
            return false;
        }
        // Conditions decide through canHandle with the initial flag; other nodes ignore that flag.
        if (node instanceof SqlCondition) {
            return ((SqlCondition) node).canHandle(initial);
        }
        return node.isValid();
    }

    /** The value of the node now: a boolean for conditions, a null value when it has none. */
    public static TypedValue evaluate(AbstractQueryNode node, boolean initial) {
        if (node == null) {
            return TypedValue.nullValue();
        }
        if (node instanceof SqlCondition) {
            return ((SqlCondition) node).create(initial);
        }
        return node.getDataType();
    }

    /** True when the name is written in quotes: [name], "name" or `name`. */
    public static boolean isQuoted(String name) {
        // A single character such as "[" is never quoted; "[]" counts as quoted with an empty
        // name.
        if (name == null || name.length() < 2) {
            return false;
        }
        char first = name.charAt(0);
        char last = name.charAt(name.length() - 1);
        // The opening and closing marks must belong together: "[name\"" is not quoted.
        return (first == '[' && last == ']') || (first == '"' && last == '"') || (first == '`' && last == '`');
    }
}
