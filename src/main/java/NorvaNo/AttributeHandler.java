package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Receives the two kinds of rows a JSONROWS reader ({@link JsonStreamRow}) builds: a column row,
 * whose "columnname" attribute names a column, and a record, whose values follow the columns.
 */
public interface AttributeHandler {
    /**
     * Called for each column row.
     */
    void onColumnName(RSBContext context) throws RSBException;

    /**
     * Called for each record row.
     */
    void onRecord(RSBContext context) throws RSBException;
}
