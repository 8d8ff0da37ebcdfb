/*
 * Streams JSON through a JsonPath parser whose start, value and end callbacks turn the document
 * into output items. Two PathEscaper stacks collect rows: the column stack takes entries met at
 * the row path, with column names read at the repeat path, and the value stack takes values met at
 * the item path, placed by columnIndex. Taken rows become the context's output item, which is
 * pushed to the context or, with a row sink set, passed to onColumnName or onRecord. setupParser
 * creates the parser, so it must follow the path setters and precede parse, parseChars or the
 * Observer calls; callbacks keep a caught exception in error and then ignore later events.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class JsonStreamRow extends RestSupport implements JsonPathListener, Observer {
  /**
   * Column names in order; when supplied up front they turn on vector columns in setupParser,
   * otherwise addValue appends each name read at the repeat path.
   */
  protected Vector<String> columnNames = new Vector<String>(); 
  protected String rowPath = null;
  protected String repeatPath = null;
  protected String itemPath = null;
  protected String keyPath = null;
  protected Hashtable columnNameMap = null;
  /**
   * Maps a value read at the repeat path to the column name used in its place.
   */
  protected Hashtable columnMap = null;

  /**
   * Passed along with each column name added at the repeat path; defaults to columnname.
   */
  private String columnNameAttr = JsonStreamRow.COLUMN_NAME_ATTR;
  private String columnPrefix = null;
  protected int inputFormat = 0;
  static public int MODE_NONE = 0;
  static public int MODE_COLUMN = 1;
  static public String COLUMN_NAME_ATTR = "columnname";
  
  protected boolean ignoreCase = false;
  protected PathEscaper columnRowStack = new PathEscaper();
  protected PathEscaper valueRowStack = new PathEscaper();
  /**
   * Last scalar text kept by onValue; addValue uses it as the column name at the repeat path, and
   * hasPendingColumn adds it at the current path.
   */
  protected String currentValue = null;

  private ScopeStack scopeStack = new ScopeStack();

  /**
   * Raw value held for the scope stack until the next end event pairs it with its name; onEnd
   * clears it in a finally block, even on its early returns.
   */
  private String pendingText = null;

  protected PathHasher pathHasher;
  protected PathBuilder pathBuilder;
  protected StringBuilder pathBuffer;
  protected boolean useColumnMap = false;
  protected boolean hasColumnMap = false;
  private boolean isRowItem = false;
  private int mode = MODE_NONE;
  protected boolean useVectorColumns = false;
  /**
   * Position of the current value within a row: -1 before the first, advanced as items, empty
   * nodes or key values are met, and set back to -1 when an item row is popped.
   */
  protected int columnIndex = -1;
  /**
   * Name-stack depth of the item path, read back in onEnd to compare against the parser's index
   * when filling key gaps.
   */
  int rowDepth = 0;
  boolean itemPathNested = false;
  /**
   * Cache from a concrete path to the nested item path it matched, filled by resolveItemPath.
   */
  protected Hashtable resolvedPaths = new Hashtable();
  /**
   * True from an array opening until the next value, start or container end; onEnd reads it to
   * decide whether to take one extra entry off a row stack.
   */
  protected boolean arrayPending = false;
  protected RSBContext context;
  protected JsonPath jsonParser;
  protected AttributeHandler rowSink;
  private JsonEscaper jsonEscaper = new JsonEscaper();

  /**
   * The hashing algorithm comes from the XPathHashingAlgorithm input, with 2 as the parseInt
   * default; the path buffer is the builder's own buffer.
   */
  public JsonStreamRow(RSBContext context) throws RSBException {

    if (context == null) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "The context must be specified for JsonStreamRow to create items."));
    }

    this.context = context;
    int algorithm = StringUtil.parseInt(
      this.context.getInput("XPathHashingAlgorithm"),
      2);

    pathHasher = new PathHasher( algorithm, 1 );
    pathBuilder = new PathBuilder(pathHasher);
    pathBuffer = pathBuilder.getBuffer();
  }

  protected boolean openedObject = false;
  protected boolean openedArray = false;

  public void setupParser() throws RSBException {

    jsonParser = new JsonPath( this );
    jsonParser.setCache(false);
    jsonParser.addOption("CacheContent=False");
    jsonParser.addOption("TrackNameStackIndexes=True");
    jsonParser.addOption("FireEndElementBeforeStackUpdate=True");
    jsonParser.addOption("Charset=" + charset);
    jsonParser.addOption("InputFormat=" + inputFormat);

    // Without a row path the columns must come from the name vector; with one, the repeat path
    // defaults to the row path.
    if (StringUtil.isEmpty(rowPath)) {
      // Without a row path the column names have to be given.
      if (columnNames.size() == 0) {
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "Either a ColumnRepeatElement or the Column Name Vector must be specified."));
      }
    }
    else if (StringUtil.isEmpty(repeatPath)) {
      repeatPath = rowPath;
    }

    if (StringUtil.isEmpty(itemPath)) {
      itemPath = "/json";
    }

    columnRowStack.reset();
    valueRowStack.reset();

    // Supplied column names switch to vector columns, where each value lands in the column named
    // at its columnIndex.
    if (this.columnNames.size() > 0) {
      useVectorColumns = true;
    }

    jsonParser.addOption("FireEventsOnBrackets=True");

    useColumnMap = columnNameMap != null && columnNameMap.size() > 0;

    // When the item path equals the row path, onEnd re-pushes the path after each closed column
    // row or switches to vector columns.
    isRowItem = this.itemPath.equals(rowPath);
    
  }

  /**
   * Feeds a whole document and closes the parser; a close error mentioning Invalid JSON becomes a
   * data-source error carrying the parser message, others are rethrown as RSB exceptions.
   */
  public void parse(String data) throws RSBException {
    checkState();
    beforeParse();

    jsonParser.parse(data);

    try {
      jsonParser.close();
    }
    catch (Exception e) {
      // -------------------------------
      // We expect JSON. Try to provide
      // a descriptive parse error if we can
      // -------------------------------
      if (StringUtil.messageOf(e).contains("Invalid JSON")) {
        throw ConfigOverrides.newException(ErrorCategory.DATA_SOURCE, 327685, "{0} Expected json, but could not parse the response.", StringUtil.messageOf(e));
      }
      throw ExceptionHelper.asRsbExceptionDefault(e);
    }
  }

  public void parseChars(char[] data, int offset, int length) throws RSBException {
    checkState();
    beforeParse();
    try {
      jsonParser.write(data, offset, length);
    }
    catch (Exception e) {
      // -------------------------------
      // We expect JSON. Try to provide
      // a descriptive parse error if we can
      // -------------------------------
      if (StringUtil.messageOf(e).contains("Invalid JSON")) {
        throw ConfigOverrides.newException(ErrorCategory.DATA_SOURCE, 327685, "{0} Expected json, but could not parse the response.", StringUtil.messageOf(e));
      }
      throw ExceptionHelper.asRsbExceptionDefault(e);
    }
  }

  public void flushValueRows() throws RSBException {
    valueRowStack.reset();
    checkState();
  }

  public void setRowSink(AttributeHandler rowSink) {
    this.rowSink = rowSink;
  }

  /**
   * Row and repeat paths are escaped with the ignoreCase setting in effect at call time, so that
   * setting has to be in place first.
   */
  public void setRowPath(String rowPath) {
    this.rowPath = toUrlPathEscaped(rowPath, ignoreCase);
  }

  public void setRepeatPath(String repeatPath) {
    this.repeatPath = toUrlPathEscaped(repeatPath, ignoreCase);
  }

  public void setColumnMap(Hashtable columnMap) throws RSBException {
    this.columnMap = columnMap;
    hasColumnMap = this.columnMap != null && this.columnMap.size() > 0;
  }

  //
  // The incoming itemPath is always made an escaped path.
  // If it contains the separator past its start, the full path becomes the keyPath,
  // the itemPath keeps the part up to the last separator and is flagged as nested.
  //
  public void setItemPath(String itemPath) {
    this.itemPath = toUrlPathEscaped(itemPath, ignoreCase);
    int i = this.itemPath.indexOf(pathSeparator);

    if (i > 0) {
      setKeyPath(this.itemPath);
      // The kept prefix ends with the separator, which makes resolveItemPath also require a full
      // path match.
      this.itemPath = this.itemPath.substring(0, this.itemPath.lastIndexOf(pathSeparator) + 1);
      itemPathNested = true;
    }
    else {
      itemPathNested = false;
    }
  }

  public void setKeyPath(String keyPath) {
    this.keyPath = toUrlPathEscaped(keyPath, ignoreCase);
  }

  public void setColumnNameMap(Hashtable columnNameMap) throws RSBException {
    this.columnNameMap = copyTable(columnNameMap, markupRequired, ignoreCase);
    useColumnMap = columnNameMap != null && columnNameMap.size() > 0;
  }

  public void setColumnNameAttr(String attribName) {
    this.columnNameAttr = attribName;
  }

  public void setColumnIndexValue(int index) {
    valueRowStack.setIndex(index);
  }

  public void setColumnIndexStep(int size) {
    valueRowStack.setStep(size);
  }

  public void setUseVectorColumns(boolean b) {
    this.useVectorColumns = b;
  }

  public void setFlag(boolean b) {
    scopeStack.setNullable(b);
  }

  // +++ Parser callbacks
  @Override
  public void onValue(String value) {
    if (error != null) {
      return;
    }

    // The kept currentValue depends on parser depth: cleared at depth 5, escaped at depth 2, raw
    // otherwise; the scope stack gets the raw value through pendingText.
    try {
      if (jsonParser.getDepth() == 5) {
        currentValue = null;
      }
      else if (jsonParser.getDepth() == 2) {
        currentValue = jsonEscaper.escape(value, true);
      }
      else {
        currentValue = value;
      }

      if (!scopeStack.isEmpty()) {
        pendingText = value;
      }

      arrayPending = false;
    }
    catch (Exception e) {
      error = e;
    }
  }

  @Override
  public void onStart(String path) {
    if (error != null) {
      return;
    }

    arrayPending = false;

    try {
      openedObject = false;
      openedArray = false;

      // Brackets only mark the start of an object or array; names extend the path.
      
      if ( path.equals("{") )
        openedObject = true;
      else if ( path.equals("[") )
        openedArray = true;
      else
        pathBuilder.append( path );
      
      if ( openedObject || openedArray ) {
        // Column rows are flushed only while columns are not fixed; otherwise pending value rows
        // go to the sink.
        if (!columnRowStack.isEmpty() && !useVectorColumns) {
          // ------------------------
          // Update column names set
          // if current row started
          // ------------------------
          flushColumnRows();
        }
        else if (!valueRowStack.isEmpty()) {
          flushValueRowsToSink();  
        }

        String currentPath = pathBuilder.toString();

        if (!useVectorColumns && PathBuilder.pathEquals(rowPath, currentPath)) {
          columnRowStack.push(currentPath);
        }
        else {
          if (itemPathNested) {
            currentPath = resolveItemPath(currentPath);
          }
          
          if (PathBuilder.pathEquals(itemPath, currentPath)) {

            valueRowStack.push(currentPath);
            // For example a name stack of 4 gives rowDepth 3, or 2 when the item opens with {.
            rowDepth = (jsonParser.getNameStackSize() - 1);  //  depth of the Item path.  
            if ( openedObject )
              rowDepth--;
            
            // Only an outermost scope is opened here, and opening it advances columnIndex, e.g.
            // from -1 to 0 for the first item.
            if (scopeStack.isEmpty() && isBracketTwoBefore(jsonParser, jsonParser.getNameStackSize() - 1)) {
              scopeStack.push(currentPath);
              columnIndex++;
            }

            if (!useVectorColumns) {
              mode = MODE_COLUMN;
            }
          }
        }

        if ( openedArray ) {
          arrayPending = true;
        }

        // Inside a scope, the value resolved two levels up is written on [ and appended on {.
        if (!scopeStack.isEmpty()) {
          if (openedArray) {
            scopeStack.writeAll(RestSupport.resolveValue(jsonParser, jsonParser.getNameStackSize() - 2, null));
          }
          else if (openedObject) {
            scopeStack.appendAll(RestSupport.resolveValue(jsonParser, jsonParser.getNameStackSize() - 2, null));
          }
        }
      }

      currentValue = null;

    }
    catch (Exception e) {
      error = e;
    }
  }

  // ---------------------------------------------------
  // Handles the end of a name, an object or an array
  // and builds the row items from the stream.
  // ---------------------------------------------------
  @Override
  public void onEnd(String value) {
    if (this.error != null) {
      return;
    }

    boolean includeValue = false;
    int pathDepth = jsonParser.getNameStackSize() - 1;

    // On ] or } the scope entries are finished or closed, and a flagged top scope adds its text
    // under its name, is popped and ends the event; other ends with an empty name or below depth 1
    // write a name and pendingText pair unless the top scope is flagged.
    try {
      if (!scopeStack.isEmpty()) {
        if (value.equals("]")) {

          scopeStack.finishAll();

          if (scopeStack.peekFlag()) {
            addValue(scopeStack.peekName(), scopeStack.peekText());
            scopeStack.pop();
            return;
          }
        }
        else if (value.equals("}")) {
          scopeStack.closeAll();

          if (scopeStack.peekFlag()) {
            addValue(scopeStack.peekName(), scopeStack.peekText());
            scopeStack.pop();
            return;
          }
        }
        else if ((StringUtil.isEmpty(value) || jsonParser.getDepth() != 0 && jsonParser.getDepth() != 1) && !scopeStack.peekFlag()) {
          scopeStack.writeAllPair(value, pendingText);
        }
      }
    }
    catch (Exception e) {
      error = e;
    }
    finally {
      pendingText = null;
    }

    String currentPath = pathBuilder.toString();

    // Container ends and depth-0 names close rows: a matching column row is flushed, a matching
    // value row either fills one key gap or is popped with columnIndex reset, and at depth 0
    // pending value rows go to the sink before the name leaves the path.
    if (value.equals("}") || value.equals("]") || pathDepth == 0) {
      try {
        if (columnRowStack.isEmpty() && PathBuilder.pathEquals(currentPath, columnRowStack.peek())) {
          columnRowStack.pop();
          if ( arrayPending && !columnRowStack.isEmpty() && columnRowStack.hasNext() 
              && !isBracketBefore(jsonParser, pathDepth)
             ) {
            useVectorColumns = true;
            columnRowStack.take();  // the array path itself is not a column.
          }
          flushColumnRows();
          
          if ( isRowItem ) {
            if ( isBracketTwoBefore(jsonParser, pathDepth) ) {
              columnRowStack.push(currentPath);
            }
            else {
              useVectorColumns = true; 
            }
          }
        }
        else if (valueRowStack.isEmpty() && scopeStack.isEmpty() && (itemPathNested && StringUtil.matches(valueRowStack.peek(), currentPath + "/" + pathSeparator, true) || PathBuilder.pathEquals(valueRowStack.peek(),
            currentPath))) {
          // closed an Item with a keyPath
          if (!StringUtil.isEmpty(keyPath) && value.equals("}")) {
            
            // fill gaps when the index is behind the parser's current index
            if ( columnIndex < jsonParser.getIndex(rowDepth) ) {
              columnIndex++;
              addValue(keyPath, null);
            }
            
          }
          else {
            valueRowStack.pop();
            columnIndex = -1;

            if ( arrayPending && !valueRowStack.isEmpty() && valueRowStack.hasNext() 
                && !isBracketBefore(jsonParser, pathDepth) ) 
                {
              valueRowStack.take();  
            }
          }
        }
        else if (columnRowStack.hasNext()) {
          flushColumnRows();
        }
        arrayPending = false;

        if (pathDepth == 0) {
          flushValueRowsToSink();
          pathBuilder.removeLast();
        }
      }
      catch (Exception e) {
        error = e;
      }

      return;
    }

    // Unnamed ends set includeValue, which later stops the depth 0 or 1 early removal and, when
    // the last name is [, keeps the path unchanged.
    if (StringUtil.isEmpty(value)) {
      includeValue = true;

      if (columnRowStack.isEmpty() && PathBuilder.pathEquals(currentPath, columnRowStack.peek())) {
        try {
          columnRowStack.pop();
          flushColumnRows();
          columnRowStack.push(currentPath);
        }
        catch (Exception e) {
          error = e;
        }

      }
      else if ( valueRowStack.isEmpty() && (scopeStack.isEmpty() || scopeStack.peekFlag())) {
        columnIndex++;  // was an empty node, but we still count it
      }

    }
    else if ( valueRowStack.isEmpty() && !StringUtil.isEmpty(keyPath) ) {
      if (itemPathNested && StringUtil.matches(keyPath, currentPath, true)) {
        columnIndex++;
      }
      else if (PathBuilder.pathEquals(keyPath, currentPath)) {
        columnIndex++;
      }
      else {
        pathBuilder.removeLast();
        return;
      }
    }

    // At the row path outside fixed columns, known column rows with no names yet make rowPath lose
    // its last step (e.g. a/b/c becomes a/b), which is pushed as a column row marker; otherwise
    // vector columns are switched on.
    if (!useVectorColumns && !includeValue && PathBuilder.pathEquals(currentPath, rowPath)) {
      if (!columnRowStack.isEmpty() && this.columnNames.size() == 0) {
        // cut off the array index and mark the columnRows position 
        this.rowPath = this.rowPath.substring(0, this.rowPath.lastIndexOf('/'));
        columnRowStack.push(this.rowPath);

      }
      else {
        useVectorColumns = true;
      }
    }

    // Names ending at parser depth 0 or 1 add no value; they are only removed from the path.
    if (!includeValue && (jsonParser.getDepth() == 1 || jsonParser.getDepth() == 0)) {
      pathBuilder.removeLast();
      return;
    }

    try {
      // hasPendingColumn adds currentValue at the current path; when that succeeds inside a scope,
      // the scope is popped.
      if (hasPendingColumn() && !scopeStack.isEmpty()) {
        scopeStack.pop();
      }
    }
    catch (Exception e) {
      error = e;
    }

    currentValue = null;

    if ( includeValue && jsonParser.getNameAt(pathDepth).equals("["))
      return;
    
    pathBuilder.removeLast();
  }

  @Override
  public void onAttribute(int level, String currentPath) {
  }

  @Override
  public void onComment(String currentPath) {
  }

  @Override
  public void onProcessing(String currentPath) {
  }

  @Override
  public void onStartDocument() {
  }

  @Override
  public void onEndDocument() {
  }
  // --- Parser callbacks

  protected boolean hasPendingColumn() throws RSBException {
    return addValue(this.pathBuilder.toString(), this.currentValue);
  }

  /**
   * Returns whether the value was taken. While the column stack reports empty, values go to the
   * column rows, and at the repeat path currentValue (not value) becomes a column name, mapped
   * through columnMap or written as prefix:name, and is appended to columnNames. Otherwise names
   * in the column name map go to the value row under their mapped column; values are refused while
   * the value stack is non-empty or an unflagged scope is open; else they are added as
   * name[columnIndex].
   */
  protected boolean addValue(String name, String value) throws RSBException {

    if (columnRowStack.isEmpty()) {
      if (PathBuilder.pathEquals(repeatPath, name)) {
        String finalName = currentValue;
        // the value at the repeat path names a column
        if (hasColumnMap && columnMap.containsKey(currentValue)) {
          finalName = (String) columnMap.get(currentValue);
        }
        else if (!StringUtil.isEmpty(columnPrefix)) {
          finalName = columnPrefix + ":" + currentValue;
        }
        
        columnNames.add(finalName); // column vector
        columnRowStack.add(name, columnNameAttr, finalName);// column rows
      }
      else {
        columnRowStack.add(name, value);
      }

      return true;
    }
    else if (useColumnMap && columnNameMap.containsKey(name)) {
      // -------------------------
      // Add using column name map
      // -------------------------      
      valueRowStack.add(name, (String) columnNameMap.get(name), value);
      return true;
    }
    else if (!valueRowStack.isEmpty() || !(scopeStack.isEmpty() || scopeStack.peekFlag())) {
      return false;
    }
    else {
      if (!useVectorColumns) {
        valueRowStack.add(name + "[" + columnIndex + "]", value);
      }
      else {
        // Fixed columns need 0 <= columnIndex < columnNames.size(); e.g. index 3 with 3 names
        // raises a data-source error.
        if (columnIndex < 0 || columnIndex >= columnNames.size()) {
          throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327685,
              "Invalid column index (" + columnIndex + ") for the identified columns (size = " + columnNames.size() + ")."));

        }
        else if (itemPathNested && !StringUtil.isEmpty(keyPath)) {
          // Nested item paths key the value by keyPath rather than the current path.
          valueRowStack.add(keyPath + "[" + columnIndex + "]", columnNames.get(columnIndex), value);
        }
        else {
          valueRowStack.add(name + "[" + columnIndex + "]", columnNames.get(columnIndex), value);
        }
      }
    }
    return true;
  }

  /**
   * Flush the column rows into the rows sink.
   */
  protected void flushColumnRows() throws RSBException {
    // Each taken row becomes the output item's values with the stack's key index, then goes to the
    // context or to onColumnName when a sink is set.
    while (columnRowStack.hasNext()) {
      RSBItem currRow = context.getOutputItem();
      currRow.useVectorItem(true);
      currRow.setValues(columnRowStack.take());
      currRow.setKeyIndex(columnRowStack.keyIndex());

      if (rowSink == null) {
        context.pushItem();
      }
      else {
        rowSink.onColumnName(context);
      }
    }
  }

  /**
   * Does nothing without vector columns, leaving value rows on the stack. In column mode the key
   * index maps each column name to its position and, when the row holds more keys than names and
   * the column name map is in use, adds the mapped names found in the row, lowercased when
   * markupRequired.
   */
  private void flushValueRowsToSink() throws RSBException {
    if (!useVectorColumns) {
      return;
    }

    while (this.valueRowStack.hasNext()) {
      RSBItem currRow = context.getOutputItem();
      currRow.useVectorItem(true);
      currRow.setValues(valueRowStack.take());
      if (mode == MODE_COLUMN) {

        HashMap<String, Integer> keyIndex = new HashMap<String, Integer>();
        for (int i = 0; i < columnNames.size(); i++) {
          keyIndex.put(columnNames.get(i), i);
        }

        // Add the mapped columns present in the value row.
        if (useColumnMap && valueRowStack.keyIndex().size() > columnNames.size()) {
          Enumeration enumeration = this.columnNameMap.keys();
          while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            String value = this.markupRequired ? ((String) columnNameMap.get(key)).toLowerCase() : (String) columnNameMap.get(key);

            if (valueRowStack.keyIndex().containsKey(value)) {
              keyIndex.put(value, (Integer) valueRowStack.keyIndex().get(value));
            }
          }
        }

        currRow.setKeyIndex(keyIndex);
        valueRowStack.setKeyIndex(keyIndex);
      }

      currRow.setKeyIndex(valueRowStack.keyIndex());

      if (rowSink == null) {
        context.pushItem();
      }
      else {
        rowSink.onRecord(context);
      }
    }
  }

  /**
   * Maps a concrete path to itemPath when it matches the nested item pattern, caching hits;
   * non-matches return the empty string and are not cached, so they are checked again on each
   * call.
   */
  private String resolveItemPath(String currentPath) throws Exception {
    if (resolvedPaths.containsKey(currentPath)) {
      return (String) resolvedPaths.get(currentPath);
    }

    if (StringUtil.matches(itemPath, currentPath, true)) {
      // ------------------------------------------------------
      // An item path ending with the separator also requires
      // a path match.
      // ------------------------------------------------------
      if (!itemPath.endsWith(pathSeparator) || PathBuilder.pathMatches(currentPath, itemPath, ignoreCase)) {
        resolvedPaths.put(currentPath, itemPath);
        return itemPath;
      }
    }

    return "";
  }

  //
  // Observer implementation: data chunks are parsed, close ends the stream.
  //
  @Override
  public void write(char[] s, int start, int length) throws Exception {
    parseChars(s, start, length);
  }

  @Override
  public void close() throws Exception {
    flushValueRows();
  }

}
