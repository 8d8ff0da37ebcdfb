/*
 * Holds per-operation state as protected fields for subclasses: collected items, an error, values,
 * the context, the current item, the connection and the query.
 */
package NorvaNo;

public class ExecutionState {
    protected java.util.Vector<rssbus.RSBItem> items = new java.util.Vector<rssbus.RSBItem>();
    protected rssbus.RSBException error = null;
    protected java.util.Vector values = new java.util.Vector();
    protected rssbus.RSBContext context = null;
    protected rssbus.RSBItem item = null;
    protected Connection2 connection = null;
    protected SqlStatement query = null;
}
