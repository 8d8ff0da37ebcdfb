/*
 * Runs a query for an RSBus operation and writes its result as output items. The statement comes
 * either from the input's "query" attribute, parsed with the context's parameters, or, when that
 * attribute is empty, from the "query", "parameters" and "queryid" context objects, with every
 * input attribute passed on as a request property. The session, or the multi-session it gives,
 * prepares and executes the request. writeResults emits one schema item per column, unless a
 * continuation token was given, then one item per row with every value as text.
 */
package NorvaNo;

import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/*
 * “查询”
 */
final class SqlQueryOperation implements ResultListener, RSBOperation {
	
	private String nextRowsValue;
	/**
	 * Set when the input carries a rows@next token; it stops writeResults from writing schema
	 * items again.
	 */
	private boolean hasNextRows;
	private ValueConverter m_converter;
	
	SqlQueryOperation() {
		this.hasNextRows = false;		
	}

	@Override
	public String info() {
		return "";
	}

    @Override
    public void exec(RSBContext context) throws RSBException {
    	RSBItem record = context.getInputItem();
        // Null when the "query" attribute is empty, which selects the context-object branch below.
        SqlStatement cs = parseQuery(context, record.getAttr("query"));
        String nextRows = context.getInput("rows@next");
        
        // Values that are not text are written as the engine writes values as text.
        this.m_converter = ValueMath.CONVERTER;
        
        QueryRequest req = null;
        Parameters parameters = new Parameters();

        if (null == cs) {
        	cs = (SqlStatement) (context.getObject("query"));
        	parameters = (Parameters) (context.getObject("parameters"));
            String queryid = (String) context.getObject("queryid");
            
            QueryRequest qry = new QueryRequest(cs, cs.getStatement() == null ? 4 : 1, queryid);
            Hashtable props = new Hashtable();
            qry.setProperties(props);
            
            // Each input attribute becomes a request property; an attribute with several values
            // becomes a String[] of them, so two "col" values give a String[2].
            for (String name : record.listAttrs()) {
            	Object input;  
            	int size = record.getAttrCount(name);            		
            	if (size > 1) {
                	input = new String[size];
            		for (int i = 0 ; i < size ; i++) {
            			((String[]) input)[i] = record.getAttr(name, i);
            		}
            	} else {
            		input = record.getAttr(name);
            	}
            	props.put(name, input);
            }
            
            // A non-empty rows@next input continues an earlier read: the token travels in the
            // properties and the schema items are skipped.
            if (nextRows != null && nextRows.length() > 0)
            {
            	props.put("rows@next", new ContinuationToken(nextRows));
            	hasNextRows = true;
            }
            
            req = qry;
        } else {        	
        	req = new QueryRequest(cs, cs.getStatement() == null ? 4 : 1);
        }
        
		if (cs==null) return;
		Session session  = (Session) context.getObject("dataaccess");
		Result cursor=null;
		BulkCursor scrollable=null;
		try{
			// When the session gives a multi-session, that one prepares and executes; otherwise
			// the session itself does.
			Session multiSession=session.createMultiSession();
			if(multiSession!=null){
				scrollable=multiSession.prepare(req);
				cursor=multiSession.execute(scrollable,parameters,0);
			}else{
				scrollable=session.prepare(req);
				cursor= session.execute(scrollable, parameters, 0);
			}

			cursor.setListener(this);
			
			writeResults(context, cursor);
		} catch (Exception e) {
		    // Any failure while preparing, executing or writing is rethrown as an RSBException in
		    // the core category.
		    throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.CORE);
		}
		finally{
			// Both closes sit in their own try blocks, so a failing cursor close neither skips the
			// statement close nor replaces the exception in flight.
			if(cursor!=null){
				try{
					cursor.close();
				}catch(Exception e){}
			}
			if(scrollable!=null){
				try{
					scrollable.close();
				}catch(Exception e){}
			}
		}
    }
    
    public void writeResults(final RSBContext context, final Result cursor) throws Exception {
        // Maps each lower-cased column name to its index, plus "rows@next" to the index one past
        // the last column; every row item shares this map as its key index.
        HashMap cols = new HashMap();
        
        Column[] metas = cursor.getColumns();
        if (metas == null) return;
        int size = metas.length;
        for (int i = 0; i < size; i++) {
        	final Column meta = metas[i];
            // The column name, or the base column name when the column has none.
            String colName = ((meta.getColumnName() != null) ? meta.getColumnName() : meta.getBaseColumnName());
            cols.put(colName.toLowerCase(), i);
        }
        
        cols.put("rows@next", size);
        
        if (!this.hasNextRows) { 
        	// One item per column, flagged @isschema, carrying its ordinal, type, sizes and source
        	// names.
        	for (int i = 0; i < size; i++) {
            	final Column col = metas[i];
            	context.setOutput("Ordinal", i + "");
            	context.setOutput("@isschema", "true");
            	context.setOutput("IsKey", col.isKey() ? "true" : "false");
            	context.setOutput("NumericScale", col.getNumericScale() + "");
            	context.setOutput("NumericPrecision", col.getNumericPrecision() + "");
            	context.setOutput("ColumnSize", col.getColumnSize() + "");
            	context.setOutput("DataTypeName", IdentifierUtil.getTypeName(col.getDataType()));
            	context.setOutput("Description", col.getDescription());
            	context.setOutput("IsAutoIncrement", col.isAutoIncrement() ? "true" : "false");
            	context.setOutput("BaseCatalogName", col.getBaseCatalogName());
            	context.setOutput("BaseSchemaName", col.getBaseSchemaName());
            	context.setOutput("BaseTableName", col.getBaseTableName());
            	context.setOutput("TableName", col.getTableName());
            	context.setOutput("BaseColumnName", col.getBaseColumnName());
            	context.setOutput("ColumnName", col.getColumnName());
            	context.pushItem();
            }
        }
        
        ContextBuilder session = ((RSBContextImpl)context).getSession();
        
        boolean appended = false; 
        Vector cell = null;        
        while(cursor.next()) {
            // Each row gets a fresh vector sized to the key index, so the rows@next slot exists
            // and stays null unless filled.
            cell = new Vector(cols.size());
            cell.setSize(cols.size());
            
			for (int i = 0; i < size; i++) {
                
				// Values are asked for as VARCHAR; any value that still is not a String is turned
				// into text by the converter.
				Object col = cursor.getValue(i, Types.VARCHAR);

				if (!(col instanceof String)) {
					cell.set(i, this.m_converter.asString(col, null));
				} else {
					cell.set(i, (String)col);
				}
			}
			
			// The continuation value goes only into the rows@next slot of the first row written.
			if (!appended && nextRowsValue != null) {
				cell.set(((Integer)cols.get("rows@next")).intValue() , this.nextRowsValue);
				appended = true;
			}
            
            AttributeMap record = new AttributeMap();
            record.useVectorItem(true);
            record.setKeyIndex(cols);
            record.setValues(cell);
            session.writeItem(record);
        }
        
        if (!appended && this.nextRowsValue != null && cell != null)
		{
			cell.set(((Integer)cols.get("rows@next")).intValue() , this.nextRowsValue);
		}
    }    
	
	/**
	 * Returns null for empty text so that exec uses the statement in the context; a syntax or
	 * parameter error becomes an RSBException in the core category.
	 */
	private final static SqlStatement parseQuery(final RSBContext context, final String sql) throws RSBException {
		if(StringUtil.isNullOrEmpty(sql))
			return null;
		
		SqlStatement cs;
		try {
			// A syntax error throws, with the position in the text.
			cs = SqlStatement.parse(sql);
			Parameters parameters = (Parameters) (context.getObject("parameters"));
			ConfigParser.applyParameters(cs, parameters, null);
		} catch (Exception e) {
			throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.CORE);
		}
		
		return cs;
	}

	@Override
	public void onResult(Object extra) throws Exception {
	}
}
