package NorvaNo;

/**
 * A cursor over the rows of a {@link Result}.
 */
public class ResultCursor implements DataCursor {
    private final Result result;

    public ResultCursor(Result result) {
        this.result = result;
    }

    @Override
    public CursorType getType() {
        return CursorType.Forward;
    }

    @Override
    public boolean next() throws Exception {
        return result.next();
    }

    @Override
    public Column[] getColumns() throws Exception {
        return result.getColumns();
    }

    @Override
    public Object getValue(int column) throws Exception {
        return result.getValue(column);
    }

    /** Value of a 0-based column of the current row as text, or null. */
    public String getString(int column) throws Exception {
        Object value = result.getValue(column);
        return value == null ? null : value.toString();
    }

    /** 0-based index of the column of that name (any case), or -1. */
    public int indexOf(String name) throws Exception {
        Column[] columns = result.getColumns();
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (columns[i].getName() != null && columns[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void close() throws Exception {
        result.close();
    }
}
