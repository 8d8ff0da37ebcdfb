/*
 * Writes rows as JSONP: bindConfig writes the callback name and the opening of a data array, and
 * each writeRow call appends one row as a JSON array of quoted string values. bindConfig has to
 * run first, since it also collects the column names that every row is read by. A "*" column makes
 * each row add its unseen attribute names to that list.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBException;

/**
 * <p>Data writer for the Jsonp format.</p>
 */
public class JsonpWriter extends AbstractDataWriter implements ConfigAware {

	public AttributeMap formatFilter = null;
    /**
     * Set when the configured columns include "*", so that column names are also taken from each
     * row.
     */
    private boolean allColumns = false;
    private Vector columnNames = new Vector();
    private Hashtable columnLabels = new Hashtable();

    /**
     * Tells whether a comma separator is needed before the next row.
     */
    private boolean first = true;

    /**
     * <p>Writes a row as a JSON array of values.</p>
     */
    @Override
    public void writeRow(ContextBuilder data, AttributeMap row) throws RSBException {
    	
    	if(!first) {
    		buffer.append(",");
        }

        buffer.append("[");

        // New names are appended in first-seen order, so later rows can hold more values than
        // earlier ones.
        if(allColumns) {
            // add any columns of this row that are not known yet
            Vector keys = row.listAttrs((String) null, false);

            for (int i = 0; i < keys.size(); ++i) {
                if (!columnNames.contains(keys.get(i))) columnNames.add(keys.get(i));
            }
        }

        boolean firstVal = true;
        
        for (int i = 0; i < columnNames.size(); ++i) {
            String val = null;
            
            // With a non-empty selection that lacks "*", columns outside the selection are
            // skipped.
            if (selectedColumns.size() > 0 && !selectedColumns.containsKey(columnNames.get(i))
                && !selectedColumns.containsKey("*")) continue;

            val = row.getAttr((String)columnNames.get(i));

            if(firstVal) {
            	firstVal = false;
            }
            else {
            	buffer.append(",");
            }
            
            // Every value is quoted, e.g. a row with a=1 and b=x gives ["1","x"].
            buffer.append("\"");
            buffer.append(escape(val));            
            buffer.append("\"");
        }

        buffer.append("]");
        
        first = false;
        afterRow(data);
    }

    @Override
    public void bindConfig(ContextBuilder ctx) throws RSBException {
		// The meta node is marked as JSONP before the base configuration runs.
		ctx.getMetaNode().setAttr("jsonp", "true");
		super.bindConfig(ctx);

        collectColumns();

        String callback = ctx.settings.callback;
        // For a callback "cb" the buffer starts with cb({"data":[ before any row.
        buffer.append(callback);
        buffer.append("({\"data\":[");
    }
    
    private void collectColumns() {

        // With no columns, nothing is collected and each row is written as [].
        if (columns == null) return;

        Enumeration ns = columns.keys();
        while(ns.hasMoreElements()) {
            String n = ns.nextElement().toString();
            if (n.equals("*")) {
                allColumns = true;
            } else {
                columnNames.add(n);
                ODataColumnMapper.ColumnInfo ci = (ODataColumnMapper.ColumnInfo)columns.get(n);
                // A non-empty format is recorded as the column's label.
                if (!StringUtil.isNullOrEmpty(ci.format)) columnLabels.put(n, ci.format);
            }
        }
    }
}
