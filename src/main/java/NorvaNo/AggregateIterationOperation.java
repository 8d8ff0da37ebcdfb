/*
 * Pages rows from a list of CSV sources into the output. On the first call it builds per-run
 * state, stores it in the context's state store under "AggregateIterator", and opens a
 * CsvReadOperation iterator for the first URI. Each exec call drains the current iterator up to
 * pageSize rows, moving to the next URI when one runs dry. It checks the first row of each source
 * against the table's schema columns and tags every row with a running "rows@next" counter. A
 * source that fails is logged and skipped, and a short page makes the operation call itself again,
 * up to 100 times in a row.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBIterator;
import rssbus.RSBOperation;

public class AggregateIterationOperation extends TableSourceBase implements RSBOperation 
{
 @Override
 public void exec(RSBContext context) throws RSBException {
   initialize(context);

   RSBItem outputItem = null;
   
   StateStore stateStore = (StateStore)context.getObject("statestore");
   // State lives across exec calls; null here means this is the first call of the run.
   AggregateState state = (AggregateState)stateStore.get("AggregateIterator");

   if (state == null) {
     dropErrorTable();
     

     state = new AggregateState();
     
     state.uris = resolveUris();
     // With no sources it returns before storing any state, so the next call starts from scratch
     // again.
     if (state.uris.length == 0) return;

     openIteration(state);
     stateStore.put("AggregateIterator", state);
   } 

   
   RSBIterator iterator = state.iterator;

   // Skips exhausted sources; for three URIs with index 2 exhausted, the index becomes 3, nothing
   // is opened, and the loop ends holding the last exhausted iterator.
   while (!iterator.hasNext() && state.uriIndex < state.uris.length) {
     state.uriIndex++;
     if (state.uriIndex < state.uris.length) iterator = openIteration(state);
   }

   if (state.uriIndex >= state.uris.length && !iterator.hasNext())
   {
     return;
   }

   // rowsEmitted counts rows in the current page only and is reset at the end of exec.
   for (; iterator.hasNext() && state.rowsEmitted < pageSize; 
		state.rowsEmitted++) 
	{
     outputItem = context.getOutputItem();
     outputItem.useVectorItem(true);
     
     // Clears the reused output item so that attributes from the previous row do not carry over.
     outputItem.clearAttrs(null);
     
     RSBItem current = null;
     try {
       current = iterator.next();
       // needsValidation is re-armed by openIteration, so only the first row of each source is
       // checked.
       if (state.needsValidation) {
         validateSchema(current);
         state.needsValidation = false;
       } 
     } catch (Exception e) {
       // The handler ends this source and may start the next one itself, so the page bookkeeping
       // below is skipped.
       handleIterationError(state, iterator, e);
       return;
     } 
     
     for (String attrKey : current.listAttrs()) {
       outputItem.setAttr(attrKey, current.getAttr(attrKey));
     }

     // rowCounter spans all sources and is post-incremented, so the first row of the run gets "0".
     outputItem.setAttr("rows@next", state.rowCounter++ + "");
     context.pushItem();
   } 
   
   // A short page means the current iterator ran out; calling again continues with the next
   // source. After 100 such calls the counter resets to 0 and no further call is made.
   if (state.rowsEmitted < pageSize) {
     state.retryCount++;
     if (state.retryCount > 100) {
       state.retryCount = 0;
     } else {
       context.call(new AggregateIterationOperation(), this.item);
     } 
   }
   
   state.rowsEmitted = 0;
 }
 
 /**
  * Each schema column must be a key of the row, and the key count, less the "rows@next" key and
  * the empty key when present, must equal the column count. For 3 schema columns, keys a, b, c and
  * rows@next give 4 - 1 = 3 and pass; an extra key d fails.
  */
 private void validateSchema(RSBItem current) throws RSBException {
	Column[] schemaColumns = ConfigParser.getColumns(this.connection, this.query.getSelect().getTableName());
	for (Column column : schemaColumns) {
	  String columnName = column.getName();
	  if (!current.getKeyIndex().containsKey(columnName))
	    throw ExceptionHelper.create("File does not match schema.");
	} 
	int extraColumnCount = 0;
	if (current.getKeyIndex().containsKey("rows@next")) extraColumnCount++;
	if (current.getKeyIndex().containsKey("")) extraColumnCount++;
	if (current.getKeyIndex().size() - extraColumnCount != schemaColumns.length)
	  throw ExceptionHelper.create("File does not match schema."); 
 }
 
 /**
  * Ends the failing iterator and ignores any error from that, logs the failure against the current
  * URI, and moves on. If sources remain, it opens the next one and calls the operation again;
  * otherwise the run stops here.
  */
 private void handleIterationError(AggregateState state, RSBIterator iterator, Exception e)
   throws RSBException {
   try { iterator.end(); }
   
   catch (Exception exception) {} 
   
   if (state.uriIndex < state.uris.length) {
     logError(state.uris[state.uriIndex], StringUtil.getMessage(e));
   }
   state.uriIndex++;
   if (state.uriIndex < state.uris.length) {
     openIteration(state);
     context.call(new AggregateIterationOperation(), this.item);
   } 
 }
 
 /**
  * Points the shared item at the current URI and reads it through CsvReadOperation, replacing
  * state.iterator and re-arming schema validation.
  */
 private RSBIterator openIteration(AggregateState state) throws RSBException {
   this.item.setAttr("URI", state.uris[state.uriIndex]);
   this.item.setAttr("BASEURI", state.uris[state.uriIndex]);
   this.item.setAttr("@AggregateKey", state.uriIndex + "");
	 state.iterator = context.iterate(new CsvReadOperation(), this.item);
   state.iterator.setOverflowPolicy(1);
   state.needsValidation = true;
   return state.iterator;
 }

 @Override
 public String info() { return null; }

  /**
   * Per-run state kept in the state store; dispose ends whichever iterator is current.
   */
  public class AggregateState
  implements Disposable
  {
    public int rowsEmitted = 0;
    public RSBIterator iterator;
    public int uriIndex = 0;
    public int retryCount = 0;
    public int rowCounter = 0;
    public String[] uris;
    public boolean needsValidation;
    
    @Override
    public void dispose()
      throws Exception
    {
      this.iterator.end();
    }
  }
}
