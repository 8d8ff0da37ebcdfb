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

    @Override
    public void close() throws Exception {
        result.close();
    }
}
