package NorvaNo;



/**
 * The functions of the SQL dialect that choose between values or convert them: COALESCE,
 * ISNULL/IFNULL/NVL, NULLIF, IIF/IF, GREATEST, LEAST and CONVERT, and the functions that read the
 * connection's state (@@ROWCOUNT through SYSTEM_VARIABLE, SCOPE_IDENTITY: the key of the row the
 * connection's last INSERT added).
 */
final class SqlMiscFunctions {
    private static final ValueComparator COMPARATOR = new ValueComparator(true);

    private SqlMiscFunctions() {
    }

    static void registerAll(FunctionRegistry r) {
        SimpleSqlFunction.register(r, -99, 1, 255, false, (c, a) -> firstNotNull(a),
                "COALESCE");
        SimpleSqlFunction.register(r, -99, 2, 2, false, (c, a) -> firstNotNull(a),
                "ISNULL", "IFNULL", "NVL");
        // A null in either argument returns the first argument unchanged, so NULLIF(NULL, 1) is
        // null and NULLIF(1, NULL) is 1.
        SimpleSqlFunction.register(r, -99, 2, 2, false, (c, a) -> a[0] != null && a[1] != null && COMPARATOR.compare(a[0], a[1]) == 0 ? null : a[0],
                "NULLIF");
        // The third argument is taken whenever the first does not convert to true.
        SimpleSqlFunction.register(r, -99, 3, 3, false, (c, a) -> ValueMath.CONVERTER.asBoolean(a[0], false) ? a[1] : a[2],
                "IIF", "IF");
        SimpleSqlFunction.register(r, -99, 1, 255, true, (c, a) -> extreme(a, 1),
                "GREATEST");
        SimpleSqlFunction.register(r, -99, 1, 255, true, (c, a) -> extreme(a, -1),
                "LEAST");
        // The first argument is the target type as text and the second is the value; a null value
        // gives null whatever the type.
        SimpleSqlFunction.register(r, -99, 2, 3, false, (c, a) -> a[1] == null ? null : FunctionCall.castValue(a[1], ValueMath.toText(a[0])),
                "CONVERT");
        r.register(new RowCountVariable());
        // Null when there is no context or no connection.
        SimpleSqlFunction.register(r, -99, 0, 0, false, (c, a) -> c == null || c.getConnection() == null ? null : c.getConnection().getLastIdentity(),
                "SCOPE_IDENTITY");
    }

    /**
     * Null only when every argument is null.
     */
    private static Object firstNotNull(Object[] a) {
        for (Object v : a) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The largest (sign 1) or smallest (sign -1) of the values. */
    private static Object extreme(Object[] a, int sign) {
        Object best = a[0];
        for (int i = 1; i < a.length; i++) {
            // Only a strictly larger (or smaller) value replaces the current one, so on ties the
            // earliest argument wins.
            if (COMPARATOR.compare(a[i], best) * sign > 0) {
                best = a[i];
            }
        }
        return best;
    }

}
