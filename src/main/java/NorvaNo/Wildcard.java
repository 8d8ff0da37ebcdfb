package NorvaNo;

/**
 * The * of a select list or of COUNT(*), optionally qualified by a table (t.*).
 */
public class Wildcard extends ColumnRef {

    public Wildcard() {
        this(null);
    }

    /** t.* for the given table name or alias; null for a plain *. */
    public Wildcard(String table) {
        super(table, "*", null, null);
    }

    @Override
    public boolean isValid() {
        // Always false for a *, with or without a table.
        return false;
    }

    @Override
    public Object clone() {
        // The table goes through the constructor so the copy is t.* again; copyFrom then takes the
        // rest.
        Wildcard copy = new Wildcard(getTable());
        copy.copyFrom(this);
        return copy;
    }
}
