package NorvaNo;

import java.util.List;

import rssbus.RSBItem;

/**
 * Tells how many rows a statement changed: from the results the connection keeps of its last
 * statement ({@link #countAffectedRows}), or from the rows a statement pushed, whose first row may
 * carry the count ({@link #takeAffectedRows}). See {@link RowCountReader}.
 */
public interface RowCountHandler {
    /** The number of rows the last statement of the connection changed. */
    int countAffectedRows(ConnectionBase connection, QueryRequest request) throws Exception;

    /**
     * The count the first of the rows carries (its @affectedrows attribute), removing that row;
     * -1 when it carries none.
     */
    int takeAffectedRows(ConnectionBase connection, QueryRequest request, List<RSBItem> items) throws Exception;
}
