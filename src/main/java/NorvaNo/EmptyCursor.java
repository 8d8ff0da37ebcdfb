/*
 * Stands for a result with no rows: next returns false on the first call and every later one,
 * there are no columns, and any getValue call throws.
 */
package NorvaNo;

/**
 * A cursor without rows or columns.
 */
public class EmptyCursor implements DataCursor {
    private final CursorType type;

    /**
     * The type is only stored and reported back by getType.
     */
    public EmptyCursor(CursorType type) {
        this.type = type;
    }

    @Override
    public CursorType getType() {
        return type;
    }

    @Override
    public boolean next() {
        return false;
    }

    @Override
    public Column[] getColumns() {
        return new Column[0];
    }

    @Override
    public Object getValue(int column) {
        throw new IndexOutOfBoundsException("The cursor has no rows.");
    }

    @Override
    public void close() {
    }
}
