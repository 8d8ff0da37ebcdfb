package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Receives the rows an {@link XmlRowReader} reads, a page at a time, and the end of the read.
 */
public interface RowBatchListener
{
    /** One page of rows, each its own item. */
    void onRows(ArrayList<RSBItem> rows) throws RSBException;

    /** The read has ended (after the last page). */
    void onEnd(RSBContext context) throws RSBException;
}
