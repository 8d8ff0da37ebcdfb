package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Receives the rows a parser builds: each row is in the context's output item when onRow runs.
 * onStart and onFinish mark the start and the end of a parsed document; onFinish is also where a
 * parser hands over a document that is a single row of its own (no repeat element given).
 */
public interface RowHandler {
    /**
     * Runs once per parsed row; the row is already in the context's output item when it runs.
     */
    void onRow(RSBContext context) throws RSBException;

    default void onStart(RSBContext context) throws RSBException {
    }

    default void onFinish(RSBContext context) throws RSBException {
    }
}
