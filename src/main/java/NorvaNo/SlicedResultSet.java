/*
 * Presents the results of many slice queries as one forward-only result set. The constructor
 * splits the queries into a linked list of SliceChain objects, each holding at most maxSlices
 * queries. Reading starts with fetchControl(-1), which opens the first chain; next() then walks
 * rows chain by chain and closes each chain's results before opening the next. A chain runs all
 * its queries, one thread per query when the connection is asynchronous and in turn otherwise,
 * then buffers up to one slice size of rows at a time from its open results in order. Key flags
 * and column metadata found by the first chain are handed on to each following chain.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import rssbus.RSBException;

class SlicedResultSet implements Result
{
  private SliceChain firstSlice;
  private SliceChain currentSlice;
  private Column[] columns;
  private RowFactory rowFactory;

  /**
   * Shared by every instance. useDirectFetch picks executeDirect over pushing the query to the
   * driver for chains without the direct flag, and waitMillis bounds each timed wait of a
   * WorkQueue.
   */
  public static boolean useDirectFetch = false;
  public static int waitMillis = 1000;

  /**
   * With noMetadata, the first chain gets exactly one query, and that query's result supplies the
   * columns. When the connection is asynchronous, this probe runs with a fetch limit of 2 and the
   * same query is then queued again in a second chain with the full limit. Without noMetadata,
   * queries simply fill chains in order: for example, maxSlices 2 and five queries give chains of
   * 2, 2 and 1 with offsets 0, 2 and 4.
   */
  public SlicedResultSet(List<QueryBuilder> queries, Driver driver, Session connection, int fetchLimit, QueryContext state, boolean columnsVary, RowFactory rowFactory, boolean noMetadata, int maxSlices) throws Exception
  {
    super();
    this.rowFactory = rowFactory;
    firstSlice = null;
    boolean asynchronous = state.getState().getSettings().isAsynchronous();
    int offset = 0;
    int sliceFetchLimit = noMetadata && asynchronous ? 2 : fetchLimit;

    SliceChain slice = new SliceChain(driver, connection, sliceFetchLimit, state, offset, columnsVary, true, maxSlices);
    SliceChain origSlice = slice;
        
    for (int i = 0; i < queries.size(); i++)
    {
      QueryBuilder query = queries.get(i);
      // The first test forces a new chain once the metadata chain is chosen, so that chain keeps
      // only its probe query; otherwise a new chain starts when the current one is full.
      if (slice == firstSlice || !slice.addSliceQuery(query)) // create a new chain
      {
        offset += slice.getSliceCount();
        // Later chains are built with keyPending false, so they compute no key flags themselves
        // and rely on moveToNext to hand them the first chain's flags and columns.
        slice = slice.setNext(new SliceChain(driver, connection, sliceFetchLimit, state, offset, columnsVary, false, maxSlices));
        slice.addSliceQuery(query);
      }
      else if (firstSlice == null && noMetadata) // initialize metadata from the first chain
      {
        columns = slice.initSliceMetadata();
        if (columns != null)
        {
          firstSlice = slice; // make this chain the main one
          sliceFetchLimit = fetchLimit;
          // Stepping i back makes the loop see the same query again; since slice now equals
          // firstSlice, the query is placed in a fresh chain.
          if (asynchronous) // repeat this query on the next iteration
            i--;
        }
        else // else create a new chain (query did not work to get schema)
        {
          offset += slice.getSliceCount();
          // A query that produced no result is dropped together with its chain, and an unlinked
          // chain replaces it as the start; the offset still counts the dropped query.
          slice = new SliceChain(driver, connection, sliceFetchLimit, state, offset, columnsVary, true, maxSlices);
          origSlice = slice;
        }
      }
    }
    // With noMetadata and no query giving columns, firstSlice stays null, so fetchControl(-1)
    // returns false and getColumnCount() is 0.
    if (firstSlice == null && !noMetadata) // not using noMetadata
    {
      firstSlice = origSlice;
    }
  }

  @Override
  public boolean next() throws Exception
  {
    // Rows only flow after fetchControl(-1) has set currentSlice; before that this returns false.
    // When a chain runs out, the next one is opened and read recursively, so empty chains are
    // skipped.
    while (currentSlice != null)
    {
      if (currentSlice.nextRow(this.rowFactory))
        return true;
      else if (advanceSlice())
        if (next())
          return true;
    }
    return false;
  }

  @Override
  public boolean isStreaming() throws Exception
  {
    return false;
  }

  @Override
  public boolean fetchControl(int fetchDirection) throws Exception
  {
    // -1 opens the first chain and skips chains whose buffer is empty, returning true at the first
    // chain with rows; -2 rewinds the current chain to the start of its buffer; any other
    // direction returns false.
    if (fetchDirection == -1)
    {
      if (openFirstSlice())
      {
        do
        {
          if (currentSlice != null && currentSlice.getRowCount() > 0)
            return true;
        }
        while (advanceSlice());
      }
    }
    else if (fetchDirection == -2 && currentSlice != null)
    {
      return currentSlice.reset();
    }

    return false;
  }

  @Override
  public void close() throws Exception
  {
    // Walks every chain from the first, not just the current one, so chains never opened are
    // included.
    SliceChain firstSlice = this.firstSlice;
    while (firstSlice != null)
    {
      firstSlice.closeResults();
      firstSlice = firstSlice.getNext();
    }
  }
  
  @Override
  public Column[] getColumns() throws Exception
  {
    return columns;
  }
  
  @Override
  public Object getValue(int column) throws Exception
  {
    return currentSlice.getValue(column);
  }
  
  @Override
  public Object getValue(int column, int row) throws Exception
  {
    // The row argument is not used; the value comes from the current row of the current chain.
    return currentSlice.getValueAt(column, row);
  }
  
  @Override
  public int getColumnCount()
  {
    return columns == null ? 0 : columns.length;
  }
  
  @Override
  public int getRowCount() throws Exception
  {
    // Counts only the rows in the current chain's buffer, at most one slice size, not the rows
    // across all chains.
    return currentSlice == null ? 0 : currentSlice.getRowCount();
  }
  
  @Override
  public void setListener(ResultListener listener)
  {
    // Each chain stores the listener and attaches it to a result only in initMetadata, so setting
    // it after a chain's results are opened does not reach those results.
    SliceChain firstSlice = this.firstSlice;
    while (firstSlice != null)
    {
      firstSlice.setListener(listener);
      firstSlice = firstSlice.getNext();
    }
  }
  
  public boolean openFirstSlice() throws Exception
  {
    currentSlice = firstSlice;
    return (firstSlice != null && firstSlice.openSlices(rowFactory));
  }
  
  public boolean advanceSlice() throws Exception
  {  
    if (currentSlice != null)
    {
      currentSlice.closeResults();
      // closeResults runs before moving on, and moveToNext copies key flags and columns into the
      // next chain before openSlices executes it.
      currentSlice = currentSlice.moveToNext();
    }
    return (currentSlice != null && currentSlice.openSlices(this.rowFactory));
  }

  static class SliceChain
  {
    private List<QueryBuilder> sliceQueries = new ArrayList<QueryBuilder>();
    /**
     * buffer holds the current block of rows; rowIndex points into it and starts at -1, before the
     * first row.
     */
    private List<Value> buffer = new ArrayList<Value>();
    private List<Result> openResults = new ArrayList<Result>();
    /**
     * Set once a drain yields no rows, so runSlices never executes the queries again.
     */
    private boolean finished = false;
    
    /**
     * Marks key columns with 1 for grouped row creation; null means rows are not grouped.
     * keyPending means the flags still need computing.
     */
    private int[] groupKeyFlags = null;
    private boolean keyPending = false;
    private int rowIndex = -1;
    
    private Result initialResult;
    
    /**
     * Stays at Integer.MAX_VALUE until the first row is read, then is fixed for the chain.
     */
    private int sliceSize = Integer.MAX_VALUE;
    
    private Session connection;
    private Driver executor;

    private int fetchLimit;
    private QueryContext settings;
    private Column[] columnsMeta;
    private SliceChain nextSlice;
    private ResultListener listener;
    private boolean directFetch;
    private boolean throwOnMissingKey;
    private boolean asynchronous;
    private int maxSlices = 10;
    private int sliceOffset;

    public SliceChain(Driver driver, Session connection, int fetchLimit, QueryContext settings, int sliceOffset, boolean directFetch, boolean noMetadata, int maxSlices)
    {
      super();
      this.connection = connection;
      executor = driver;
      this.fetchLimit = fetchLimit;
      this.settings = settings;
      this.sliceOffset = sliceOffset;
      this.directFetch = directFetch;
      this.keyPending = noMetadata;
      this.maxSlices = maxSlices;
      
      ConnectionInfo info = this.connection.getConnectionInfo();
      if (info != null)
      {
        this.asynchronous = info.isAsynchronous();
      }

      HttpConnection ctx = this.connection.getBulkContext();
      // ThrowsKeyNotFound on the bulk context decides whether a missing-key error fails the slice
      // or just yields no result.
      throwOnMissingKey = ctx.getBoolean("ThrowsKeyNotFound", false);
      
      nextSlice = null;

    }
    
    /**
     * Runs once per chain. Flags are kept only when the number of key columns in the result equals
     * the number declared on the table definitions reached from the root through joins, where
     * tables that are themselves joined are not counted. For example, 2 key columns in the result
     * against 1 in the definition clears the flags.
     */
    private void computeGroupKeys(QueryBuilder query, Column[] columns) throws Exception
    {
      if (!keyPending)
        return;
      
      groupKeyFlags = new int[columns.length];
      
      int count = 0;
      
      for (int i = 0; i < columns.length; i++)
      {
        if (columns[i].isKey())
        {
          groupKeyFlags[i] = 1;            
          ++count;
        }
      }
      
      if (count > 0)
      {
        int otherCount = 0;
        
        ItemDescriptor table = query.getRootTable();
        HttpConnection ctx = connection.getBulkContext();
        while (table != null)
        {
          // count the key columns defined on the table
          if (!table.isJoined())
          { 
            Column[] columnDefs = ctx.getColumnDefinitions(table.getSchema(), table.getName(), table.getAlias());
            for (Column column : columnDefs)
            {
              if (column.isKey())
                ++otherCount;
            }
          }
          
          // A joined table moves the walk on to its join target; an unjoined table ends the walk.
          table = table.isJoined() ? table.getJoin().getTableRef() : null;
        }
        if (count != otherCount)
        {
          groupKeyFlags = null;
        }
      }
      else
      {
        groupKeyFlags = null;
      }
      
      keyPending = false;
    }
    
    private Result executeSlice(QueryBuilder query, int index) throws Exception
    {
      ExecutionContext context = connection.createExecutionContext(settings.getState().getHandle(), new QueryWrapper(query), null, settings.getState().getQueryOptions());
      context.getProperties().put("is_slice", true);
      Result result = null;
      Exception error = null;
      Trace trace = Tracing.getTrace(context);
      try
      {
        // The span index adds sliceOffset, so slices are numbered across all chains rather than
        // restarting at 0 in each chain.
        trace.startSpan(context, "Slice execution", index + sliceOffset);
        // Three paths: the chain's directFetch flag uses executeQuery; otherwise the static
        // useDirectFetch picks executeDirect; otherwise the query is pushed to the driver.
        if (directFetch)
          result = connection.executeQuery(context, context.getOptions(), fetchLimit);
        else
          result = SlicedResultSet.useDirectFetch ? connection.executeDirect(context, fetchLimit, false) : pushSliceQuery(context);
      }
      catch (RSBException ex)
      {
        // a missing key yields no result unless ThrowsKeyNotFound is set
        if (ExceptionHelper.getKeyNotFoundError(ex) != null && !throwOnMissingKey)
          return null;
        // The early return above skips setting error, so the span ends as if the slice succeeded
        // with no result.
        error = ex;
        throw ex;
      }
      catch (Exception ex)
      {
        error = ex;
        throw ex;
      }
      finally
      {
        trace.endSpan(error, result);
      }
      
      return result;
    }

    private void initMetadata(QueryBuilder query, Result rs) throws Exception
    {
      if (rs == null)
        return;

      rs.setListener(listener);
      // Only the first result seen sets columnsMeta and the key flags; later results, and chains
      // given metadata by moveToNext, skip this step.
      if (columnsMeta == null)
      {
        this.columnsMeta = rs.getColumns();

        computeGroupKeys(query, columnsMeta);

        Trace trace = Tracing.getTrace(this.settings.getState().getHandle());
        if (!(trace instanceof NoopTrace))
        {
          if (groupKeyFlags != null)
          {
            StringBuilder keyName = new StringBuilder();
            for (int i = 0; i < columnsMeta.length; i++)
            {
              if (columnsMeta[i].isKey())
              {
                if (keyName.length() > 0)
                  keyName.append("|");
                // Key names are joined with "|", for example "id|region".
                keyName.append(columnsMeta[i].getName());
              }
            }
            trace.log("Sliced result set will be grouped by key value: " + keyName, LogLevel.INFO);
          }
          else
            trace.log("Sliced result set will be fully united [unknown key value to group by]", LogLevel.WARNING);
        }
      }
    }
    
    private boolean computeSliceSize(Result results) throws Exception
    {
      boolean result = true;
      // Sized from the first result that yields a row: its counted results, or the connection's
      // default size when that count is 0 or less. The method always returns true.
      if (sliceSize == Integer.MAX_VALUE)
      {
        int size = BulkUtils.countResults(results);
        sliceSize = (size > 0) ? size : connection.getConnectionInfo().getDefaultSize();
      }
      return result;
    }
    
    private boolean fillBuffer(Result results, RowFactory rowFactory) throws Exception
    {
      boolean done = false;
      
      while (results.next() && computeSliceSize(results))
      {
        Value row; 
        if (groupKeyFlags != null)
        {
          // When grouping, rows for which the factory returns null are not buffered and do not
          // count towards the slice size.
          if ((row = rowFactory.createRow(results, groupKeyFlags)) == null)
            continue;
        }
        else
          row = rowFactory.createRow(results);
        buffer.add(row);
        // Returning true means the buffer is full and this result may still have rows; false means
        // the result ran out first.
        done = (buffer.size() >= sliceSize);
        if (done)
          break;
      }
      
      return done;
    }
    
    private boolean drainResults(RowFactory rowFactory) throws Exception
    {
      boolean done = false;
      
      buffer.clear();
      rowIndex = -1;
      
      // Results are read in list order. Each result that runs out is closed, with errors ignored,
      // and removed, while a result that filled the buffer stays first in line. For example, with
      // slice size 100, if result A gives 30 rows then ends and B gives 70, A is closed and
      // removed and B stays open for the next drain.
      while (openResults.size() > 0)
      {
        Result results = openResults.get(0);
        done = fillBuffer(results, rowFactory);
        if (done)
          break;
        try
        { results.close(); }
        catch (Exception e)
        {/*best effort*/}

        openResults.remove(0);
      }

      // True when any row is buffered, so a partly filled last block still counts.
      return done || (buffer.size() > 0);
    }
    
    private void executeSlicesSync() throws Exception
    {
      for (int i = 0; i < sliceQueries.size(); i++)
      {
        QueryBuilder query = sliceQueries.get(i);
        Result rs = executeSlice(query, i);
        if (rs != null)
        {
          initMetadata(query, rs);
          openResults.add(rs);
        }
      }
    }
    
    /**
     * Results are added in the order workers finish, not in query order. An error from a worker or
     * from initMetadata does not stop the loop; every worker is awaited, and all messages are then
     * thrown together, one per line.
     */
    private void executeSlicesAsync() throws Exception
    {
      WorkQueue queue = new WorkQueue();
      
      for (int i = 0; i < sliceQueries.size(); i++)
      {
        QueryBuilder query = sliceQueries.get(i);
        SliceWorker worker = new SliceWorker(i, query, this);
        queue.submit(worker);
      }
      
      List<Exception> errors = null;
      
      while (true)
      {
        try
        {
          SliceWorker worker = queue.take();
          if (worker == null)
            break;
          
          if (worker.getError() != null)
            throw (worker.getError());
            
          Result result = worker.getResult();
        
          if (result != null)
          {
            initMetadata(worker.getQuery(), result);
            openResults.add(result);
          }
        }
        catch (Exception e)
        {
          if (errors == null)
            errors = new ArrayList<Exception>();
          errors.add(e);
        }
      }
      if (errors != null)
      {
        StringBuilder msgs = new StringBuilder();
        for (Exception e : errors)
        { 
          String msg = e.getMessage();
          msgs.append(msg != null ? msg : e.toString()).append("\n");
        }
        throw ExceptionHelper.newException(new ErrorDetail(msgs.toString()));
      }
    }
    
    private void runSlices(RowFactory rowFactory) throws Exception
    {
      // Runs the queries at most once per chain: a filled buffer or the finished flag returns
      // early.
      if ((buffer.size() > 0) || finished)
        return; // buffer already loaded

      Exception ex = null;
      Trace trace = Tracing.getTrace(this.settings.getState().getHandle());
      try
      {
        trace.log("Slicing a bunch of queries " + (asynchronous ? "asynchronously" : "synchronously"));
        // Only a chain that ran initSliceMetadata has an initial result; it is used alone, and
        // none of the chain's queries run again.
        if (this.initialResult != null) // reuse the result fetched for metadata
        {
          initMetadata(sliceQueries.get(0), this.initialResult);
          openResults.add(this.initialResult);
        }
        else
        {
          if (asynchronous)
          {
            try
            {
              // beginBatch and endBatch bracket the async run, and endBatch is told the number of
              // queries even when one fails.
              settings.getState().beginBatch();
              executeSlicesAsync();
            }
            finally
            {
              settings.getState().endBatch(sliceQueries.size());
            }
          }
          else
            executeSlicesSync();
        }
      }
      catch (Exception exception)
      {
        ex = exception;
        throw exception;
      }
      finally
      {
        trace.endSpan(ex, null);
      }
      
      // The first block of rows is read here, so finished is true exactly when no query produced a
      // row.
      finished = !drainResults(rowFactory); // read some results in advance
    }
    
    private Result pushSliceQuery(ExecutionContext plan) throws Exception
    {
      Result result = null;
      
      Trace trace = Tracing.getTrace(this.settings.getState().getHandle());
      trace.log("Pushing slice query to the driver", LogLevel.ACTION);
      trace.logQuery(plan);
      
      result = executor.execute(plan, plan.getOptions(), fetchLimit);
      
      return result;  
    }

    public Column[] initSliceMetadata() throws Exception
    {
      Trace trace = Tracing.getTrace(this.settings.getState().getHandle());
      trace.log("Initializing metadata for the slices", LogLevel.ACTION);
    
      QueryBuilder query = sliceQueries.get(0);
      initialResult = executeSlice(query, 0);
      // A null result, such as from a missing key, returns null columns, which makes the
      // constructor drop this chain.
      return initialResult == null ? null : initialResult.getColumns();
    }
    
    public SliceChain setNext(SliceChain next)
    {
        nextSlice = next;
        return nextSlice;
    }
    
    public SliceChain getNext()
    {
      return nextSlice;
    }
    
    public int getSliceCount()
    {
        return sliceQueries.size();
    }
    
    public boolean addSliceQuery(QueryBuilder query)
    {
      // A maxSlices of 0 or less means no limit; otherwise, with 3 for example, the fourth query
      // is refused and false is returned.
      if (maxSlices <= 0 || !(sliceQueries.size() >= maxSlices))
      {
        return sliceQueries.add(query);
      }
      return false;
    }

    public boolean reset()
    {
      // Only rewinds within the current buffer; rows from earlier blocks were cleared by
      // drainResults and cannot be revisited.
      rowIndex = -1;
      return true;
    }
    
    public boolean openSlices(RowFactory rowFactory) throws Exception
    {
      runSlices(rowFactory);
      rowIndex = -1;
      return true;
    }
        
     public boolean nextRow(RowFactory rowFactory) throws Exception
    {
      // Steps through the buffer; at its end it refills from the open results and retries,
      // returning false when nothing is left.
      if (rowIndex + 1 < buffer.size())
      {
        rowIndex++;
        return true;
      }
      else
      {
        return drainResults(rowFactory) && nextRow(rowFactory);
      }
    }
    
    public void closeResults() throws Exception
    {
      // Results are closed but kept in openResults; the buffer is emptied.
      for (Result result : this.openResults)
      {
        try
        {
          if (result != null)
            result.close();
        }
        catch (Exception e)
        {/*best effort*/}
      }
      buffer.clear();
    }
    
    public void setListener(ResultListener listener)
    {
      this.listener = listener;
    }
    
    public Object getValue(int column) throws Exception
    {
      return rowIndex < buffer.size() ? buffer.get(rowIndex).getCell(column).getContent() : null;
    }
    
    public Object getValueAt(int column, int index) throws Exception
    {
      return getValue(column);
    }

    public int getRowCount() throws Exception
    {
      return buffer.size();
    }
    
    // passes key flags and metadata on to the next chain and returns it
    public SliceChain moveToNext()
    {
      // Copying here, before the next chain runs, makes that chain's initMetadata keep these
      // columns and group its rows by the same keys, since it never computes flags itself.
      if (nextSlice != null)
      {
        nextSlice.groupKeyFlags = groupKeyFlags; // pass flags to next list
        nextSlice.columnsMeta = columnsMeta; // pass meta to next
      }
      return nextSlice;
    }
    
    // runs each slice query on its own thread and hands back the finished workers one by one

    static class WorkQueue
    {
      /**
       * pendingWorkers counts submitted workers not yet taken, and finished holds completed
       * workers until take hands them out; both are guarded by lock.
       */
      private Object lock = new Object();
      private int pendingWorkers = 0;
      private Queue<SliceWorker> finished = new LinkedList<SliceWorker>();

      private WorkQueue()
      {
      }

      public void submit(SliceWorker job) throws InterruptedException
      {
        job.setQueue(this);
        Thread thread = new Thread(job);
        synchronized (lock)
        {
          // The count rises before the thread starts, so take cannot see zero while a worker is
          // still running.
          pendingWorkers++;
        }
        thread.start();
      }

      public SliceWorker take() throws Exception
      {
        synchronized (lock)
        {
          // Returns null once every submitted worker has been taken, which ends the caller's loop.
          // Waiting releases lock so complete can add a worker; each wait is bounded by waitMillis
          // and repeats until a worker arrives.
          if (pendingWorkers <= 0)
            return null;
          try
          {
            while (finished.size() == 0) // await for thread
              waitOn(lock, 1);
            return finished.poll();
          }
          finally
          {
            pendingWorkers--;
          }
        }
      }
      
      public void complete(SliceWorker worker)
      {
        synchronized (lock)
        {
          finished.add(worker);
          notifyLock(lock);
        }
      }

      private static void waitOn(Object lock, int totalTasks) throws InterruptedException
      {
        // take always passes 1, so waitTime equals waitMillis. An interrupt is logged and
        // swallowed, so take keeps waiting.
        int waitTime = totalTasks * SlicedResultSet.waitMillis;
        try
        {
          lock.wait(waitTime);
        }
        catch (InterruptedException ex)
        {
          ErrorLogger.log(ex);
        }
      }

      private static void notifyLock(Object lock)
      {
        lock.notify();
      }
    }
    
    class SliceWorker implements Runnable 
    {
      private int index;
      private QueryBuilder query;
      private Result result = null;
      private Exception error = null;
      private SliceChain owner;
      private WorkQueue queue;

      public SliceWorker(int index, QueryBuilder query, SliceChain owner)
      {
        this.index = index;
        this.query = query;
        this.owner = owner;
      }

      @Override
      public void run() 
      {
        // Always reports to the queue, even on failure, so take never waits for a worker that has
        // ended; the stored error is rethrown by the collecting thread. setQueue must run first,
        // which submit does.
        try
        {
          this.result = owner.executeSlice(query, index);
        }
        catch (Exception e)
        {
          error = e;
        }
        queue.complete(this);
      }

      public Exception getError()
      {
        return error;
      }

      public QueryBuilder getQuery()
      {
        return query;
      }

      public Result getResult()
      {
        return result;
      }

      public void setQueue(WorkQueue queue)
      {
        this.queue = queue;
      }
    }
  }
}
