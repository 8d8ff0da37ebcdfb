/*
 * Prepares an item for XML retrieval by turning repeat elements, column XPaths and format flags
 * into attributes, then runs a REST or XML parse operation either directly with a callback or
 * through an iterator stored under the item's iterator id and filled one page at a time.
 * initialize must run first: it loads the connection, query and parameters from the context and
 * copies the input item into outputItem. resolveUris fills the uris list that executeWithColumns
 * passes to mapping and parsing. writeErrors records failures in an ErrorInfo table, dropping any
 * earlier one.
 */
package NorvaNo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBIterator;

public class XmlRequestHandler
{  
  /**
   * initialize overwrites this with the item's uriseparator attribute; it is then used when
   * resolving URIs.
   */
  protected String uriSeparator = ",";
  protected char wildcard = '*';
  /**
   * Separates several XPaths inside one attribute value, as in /a;/b.
   */
  protected static String listSeparator = ";";
  /**
   * Data model names are compared after upper-casing; nested repeat paths are rejected only for
   * the document model.
   */
  protected static String documentModel = "DOCUMENT";
  protected static String flattenedDocumentModel = "FLATTENEDDOCUMENTS";
  protected static String relationalModel = "RELATIONAL";
  
  /**
   * Names the table that writeErrors recreates and clearErrors drops.
   */
  protected final static ItemDescriptor errorInfo = ItemDescriptor.named ("ErrorInfo").build();
  
  protected Vector pendingValues = new Vector();
  
  protected RSBContext context = null;
  
  protected RSBItem outputItem = null;
  /** The same item as outputItem: the copy of the input item that the operation changes. */
  protected RSBItem inputItem = null;
  protected ConnectionConfig connection = null;
  protected SqlStatement query;
  /** The same statement as query. */
  protected SqlStatement statement;
  protected Parameters parameters; 
  
  protected RSBIterator iterator;
  /**
   * Set by resolveUris; executeWithColumns passes whatever the last call produced, or null before
   * any call.
   */
  protected ArrayList<String> uris;
  
  /**
   * When true, both execute methods also run a TableMapper, built on first use and reused
   * afterwards.
   */
  protected boolean metadataEnabled = false;
  protected TableMapper mapper; 
  
  protected void initialize(RSBContext context) throws RSBException
  {
    this.context = context;
    this.connection = (ConnectionConfig) context.getObject("connection");
    this.query = (SqlStatement) context.getObject("query");
    this.statement = this.query;
    this.parameters = (Parameters) context.getObject("parameters"); 
    this.outputItem = context.createItem();
    // outputItem starts as a new item filled from the input item's attributes, and connection
    // defaults are then applied to it.
    StringUtil.copyAttrs(context.getInputItem(), this.outputItem, false);
    this.inputItem = this.outputItem;
    ConnectionAttributeApplier.applyConnectionDefaults(context, this.outputItem);
    // Read after the defaults step, so it reflects whatever that step set.
    this.uriSeparator = this.outputItem.getAttr("uriseparator");
  }
  
  protected static void checkNestedXPaths(ArrayList<String> paths, String dataModel) throws RSBException 
  {
	  checkNestedXPaths(paths.toArray(new String[0]), dataModel);
  }
  
  /**
   * Rejects paths where one is a string prefix of its neighbour, but only for the document model
   * with two or more paths; /a/b followed by /a/b/c throws.
   */
  protected static void checkNestedXPaths(String[] paths, String dataModel) throws RSBException 
  {
    if(!dataModel.toUpperCase().equals(documentModel) || paths.length <= 1)
      return;
    
    String prev = "";
    for(int i = 0; i < paths.length; i++) 
    {
      if(i == 0) {
        prev = paths[i];
        continue;
      }
      // Equal-length paths are never compared, and prev advances only when a shorter path is met,
      // so after /a/b then /x/y/z prev stays /a/b.
      int p = prev.length();
      int c = paths[i].length();
      if(p != c) {
        if(p < c) {
          if(paths[i].startsWith(prev)) {
            throw ExceptionHelper.newException(new ErrorDetail("Nested XPaths cannot be specified when using the Document Data Model."));
          }
        }
        else {
          if(prev.startsWith(paths[i])) {
            throw ExceptionHelper.newException(new ErrorDetail("Nested XPaths cannot be specified when using the Document Data Model."));
          }
          prev = paths[i];
        }
      }
    }    
  }
  
  protected static String getMetadataDiscoveryUri(RSBItem item) throws RSBException
  {
    // Falls back to the first uri value when this attribute is null or empty.
    String overrideUri = item.getAttr("metadatadiscoveryuri");
    if(StringUtil.isNullOrEmpty(overrideUri) && item.getAttrCount("uri") > 0) 
      overrideUri = item.getAttr("uri", 0);
    
    return overrideUri;
  }

  /**
   * Uses roottablename when set; otherwise a non-http(s) URI supplies the last path segment minus
   * its final extension, e.g. C:\data\orders.v2.xml gives orders.v2; with no name found the result
   * is XMLData.
   */
  protected static String getRootTableName(RSBItem item, String overrideUri) throws RSBException
  {
    if(StringUtil.isNullOrEmpty(overrideUri)) {
      overrideUri = getMetadataDiscoveryUri(item);
    }
    
    String rootName = item.getAttr("roottablename");
    
    if(!StringUtil.isNullOrEmpty(overrideUri)) 
    {
      if(!overrideUri.toLowerCase().startsWith("http://") && !overrideUri.toLowerCase().startsWith("https://")) 
      {
        if(StringUtil.isNullOrEmpty(rootName)) 
        {
          String[] uriSegments = StringUtil.split(overrideUri.replace("\\", "/"), '/');
          if(uriSegments.length > 0) 
          {
            String lastBit = uriSegments[uriSegments.length - 1];
            
            int dotIndex = lastBit.lastIndexOf('.');
            if(dotIndex >= 0) 
              rootName = lastBit.substring(0, dotIndex);
            else 
              rootName = lastBit;
          } 
        } 
      }      
    }
    
    return StringUtil.coalesce(rootName, "XMLData");
  }

  
  /**
   * Rewrites the repeatelement values for a vertical table and returns the repeat path that
   * matched it, or an empty string. A nonempty xPathPrefix turns on vertical mode, its dots
   * becoming slashes. Existing repeatelement values take priority over overrideRepeatPath; in
   * vertical mode only paths ending in the table name are kept, each extended by the prefix, e.g.
   * /root/items with table items and prefix a.b becomes /root/items/a/b.
   */
  protected static String applyRepeatElement(RSBItem item, String overrideRepeatPath, String verticalTableName, String xPathPrefix, String dataModel) throws RSBException 
  {
    String curRepeatElement = "";
    boolean isRelational = dataModel.toUpperCase().equals(relationalModel);
    boolean vertical = false;
    if(!StringUtil.isNullOrEmpty(xPathPrefix)) {
      vertical = true;
      xPathPrefix = StringUtil.replace(xPathPrefix, ".", "/");
    }
    
    int len = item.getAttrCount("repeatelement");
    if(len > 0) 
    {
      ArrayList newAttrs = new ArrayList();
      for(int i = 0; i < len; ++i) 
      {
        String existing = StringUtil.coalesce(item.getAttr("repeatelement", i), "");
        // A value with the separator after position 0 is split. The split reads attribute index i.
        if(existing.indexOf(listSeparator) > 0)
        {
          String[] attrArr = StringUtil.splitList(existing, true, listSeparator);
          for(String attr : attrArr)
          {
            if(vertical)
            {
              if(attr.endsWith("/" + verticalTableName))
              {
                curRepeatElement = attr;
                newAttrs.add(attr + (attr.endsWith("/") ? "" : "/") + xPathPrefix);            
              }   
            } 
            else 
              newAttrs.add(attr);        
          } 
        }
        else 
        {
          String existing2 = item.getAttr("repeatelement", i);
          if(vertical)
          {
            // Unlike the split branch, a single value also matches when the table name follows a
            // dot.
            if(existing2.endsWith("." + verticalTableName) || existing2.endsWith("/" + verticalTableName))
            {
              curRepeatElement = existing2;
              newAttrs.add(existing2 + (existing2.endsWith("/") ? "" : "/") + xPathPrefix);            
            }
          }
          else 
            newAttrs.add(existing2);
        }
      }
      
      // Only the kept, rewritten paths are tested for nesting.
      checkNestedXPaths(newAttrs, dataModel);

      // Old values are cleared before the new list is written at indexes 0 to n-1, so dropped
      // paths leave no gaps.
      item.clearAttrs("repeatelement");
      
      for(int i = 0; i < newAttrs.size(); ++i)
      {
        item.setAttr("repeatelement", (String)newAttrs.get(i), i);
      }
      newAttrs.clear();
    }
    else if(!StringUtil.isNullOrEmpty(overrideRepeatPath)) 
    {
      // Reached only when the item has no repeatelement values; the override is split and checked
      // for nesting before any vertical filtering.
      String[] exisingRepeats = StringUtil.splitList(overrideRepeatPath, true, listSeparator);
      checkNestedXPaths(exisingRepeats, dataModel);
      String verticalPrefix = "";
      
      // Finds the first path ending in the table name, or the root path /, to build the prefix
      // other paths must start with; root / with table items and prefix a/b gives /items/a/b.
      if(vertical)
      {
        for(String xPath : exisingRepeats)
        {
          if(xPath.endsWith("/" + verticalTableName))
          {
            curRepeatElement = xPath;
            verticalPrefix = xPath + (xPath.endsWith("/") ? "" : "/") + xPathPrefix;
            break;
          } 
          else if(xPath.equals("/"))
          {
            verticalPrefix = "/" + verticalTableName + "/" + xPathPrefix;
            break;
          } 
        }
      }
      int count = 0;      
      for(String xPath : exisingRepeats)
      {
        String modifiedXPath = xPath;
        
        // The matched path gets the prefix appended; any other path is kept unchanged only in a
        // non-relational model when it starts with verticalPrefix, a one-character path such as /
        // becomes /table/prefix, and the rest are dropped.
        if(vertical) 
        {
          if(xPath.equals(curRepeatElement)) {
            modifiedXPath += ((xPath.endsWith("/") ? "" : "/") + xPathPrefix);            
          } else if(isRelational || !modifiedXPath.startsWith(verticalPrefix)) {
            if(modifiedXPath.length() == 1)
              modifiedXPath = "/" + verticalTableName + "/" + xPathPrefix;
            else 
              modifiedXPath = null;
          }
        }

        if(modifiedXPath != null) {
          item.setAttr("repeatelement", modifiedXPath, count++);
        }
      }
      
      // Vertical mode that kept no path at all is an error.
      if(count == 0 && !StringUtil.isNullOrEmpty(xPathPrefix)) 
      {
        throw ExceptionHelper.newException(new ErrorDetail("Invalid vertical table specified for the provided XPaths.  The vertical table must start with the last element in the XPath."));
      } 
    }
    
    return curRepeatElement;
  } 
  
  /**
   * Resolves each column's XPath against the first repeat element, records it as elementmap,
   * delimited or aggregate attribute pairs, applies the row set definition, then runs a REST
   * operation with the callback or through a stored iterator.
   */
  protected void executeMapped(RSBContext context, RowSet rowSet, RSBItem item, RSBCallback callback, boolean useIterator) throws RSBException 
  {
    // Copies each nonempty RepeatElement value onto repeatelement at the same index.
    for(int i = 0; i < item.getAttrCount("RepeatElement"); ++i) 
    {
      String rawxPath = StringUtil.coalesce(item.getAttr ("RepeatElement", i), "");
      if(!StringUtil.isNullOrEmpty(rawxPath)) 
      {
        item.setAttr("repeatelement", rawxPath, i);
      }
    }
    
    // Only the first repeat element is the base for relative paths, with a trailing slash ensured,
    // e.g. /root/row becomes /root/row/.
    String rawxPath = StringUtil.coalesce(item.getAttr ("RepeatElement", 0), "");
    if(!rawxPath.endsWith("/"))
      rawxPath += "/";
    
    // Each sub-repeat path loses one trailing slash and is written as subrepeatelement#1, #2 and
    // so on, empty ones included.
    for(int i = 0; i < item.getAttrCount("SubRepeatElement"); ++i) 
    {
      String subRepeat = StringUtil.coalesce(item.getAttr ("SubRepeatElement", i), "");
      if(!StringUtil.isNullOrEmpty(subRepeat)) {
        if(subRepeat.lastIndexOf("/") == subRepeat.length() - 1)
          subRepeat = subRepeat.substring(0, subRepeat.length() - 1);
      }
      item.setAttr("subrepeatelement#" + (i + 1), subRepeat);
    }
    
    Hashtable aggregateList = new Hashtable();
    int rowCount = rowSet.getColumnCount();
    for (int i = 0; i < rowCount; i++) 
    {
      String xPath = StringUtil.coalesce(rowSet.getColumnAttr(i, "other:xPath"), ""),  
        columnName = rowSet.getColumnName(i);
       
      if(xPath.length() > 0) 
      {
        // A path starting with {name} takes its base from item attribute name: {base} alone gives
        // base/column, {base}/x gives base/x, and an unset attribute leaves the path unchanged. An
        // @ path attaches to the repeat element, e.g. @id with /root/row/ gives /root/row@id;
        // other relative paths are appended, and an empty path uses the column name.
        int open = xPath.indexOf('{');
        int close = xPath.indexOf('}');
        if(open == 0 && open < close) {
          String baseUri = item.getAttr(xPath.substring(open + 1, close));
          if(!StringUtil.isNullOrEmpty (baseUri)) {
            if(close == (xPath.length() - 1)) {
              xPath = baseUri;
              if(!xPath.endsWith("/"))
                xPath += "/";
              xPath += columnName;
            } 
            else 
            {
              xPath = baseUri + xPath.substring(close + 1);
            }
          }
        } 
        else if(xPath.charAt(0) == '@') {
          xPath = rawxPath.substring(0, rawxPath.length() - 1) + xPath;
        } 
        else if(xPath.charAt(0) != '/') {
          xPath = rawxPath + xPath;
        }  
      }
      else 
      {
        xPath = rawxPath + columnName;
      }
      
      // Each column writes one path/name pair under the # attribute names that match its value
      // format.
      String valueFormat = StringUtil.coalesce(rowSet.getColumnAttr(i, "other:valueformat"), "").toLowerCase();     
      if(valueFormat.equals("delimited")) 
      {       
        item.setAttr("delimitedpath#", xPath);
        item.setAttr("delimitedname#", columnName);
      } 
      else if(valueFormat.equals("aggregate")) {
        // Aggregates are grouped by the path before any [ index, so /r/v[1] and /r/v[2] add one
        // pair, named after the first column.
        String aggPath = xPath;
        if(aggPath.indexOf('[') > 0) {
          aggPath = aggPath.substring(0, aggPath.indexOf('['));
        }
        if (!aggregateList.containsKey(aggPath)) {
          aggregateList.put(aggPath, "");
          item.setAttr("aggregatepath#", aggPath);
          item.setAttr("aggregatename#", columnName);
        }
      } 
      else {
        item.setAttr("elementmappath#", xPath);
        item.setAttr("elementmapname#", columnName);
      }
    }
    
    // Mapping runs only when the row set has a definition.
    if(rowSet.getDefinition() != null)
    {
      MappingApplier.apply(context, rowSet.getDefinition(), item);
      if(metadataEnabled) {
        if(mapper == null)
          mapper = new TableMapper(item, context);
        mapper.map(item, context);
      }
    }
    
    // The iterator is stored under the iteratorid attribute before the first page is pushed; its
    // queue holds five pages, e.g. the default page size 1000 gives 5000, with a 60 default
    // timeout.
    if(useIterator) {
      ConnectionConfig config = (ConnectionConfig) context.getObject("connection");
      
      RSBIterator iterator = context.iterate(new RestOperation(), item);
      iterator.setOverflowPolicy(1);
      iterator.setTimeout(config.getInt("timeout", 60));
      iterator.setQueueSize(config.getInt("pagesize", 1000) * 5);
      
      StateStore stateStore = (StateStore) context.getObject("statestore");
      IteratorHolder holder = new IteratorHolder();
      holder.iterator = iterator;
      stateStore.put(item.getAttr("iteratorid"), holder);
      
      pushPages(context, item, iterator, stateStore);
    } else {
      context.call(new RestOperation(), item, callback);
    }
  }
  
  /* Maps every column, and every referenced sub-column, to its XPath
     and then runs the XML parse operation */
  public void executeWithColumns(RSBContext context, Vector<String> referencedColumns, RowSet rowSet, RSBItem item, RSBCallback callback, boolean useIterator) throws RSBException 
  {
    // XMLTABLE format (any case) sends mappings to outputItem as rowcolumnmap pairs and lets an
    // empty XPath default to the column name; other formats write elementmap pairs on the item.
    boolean xmlTable = StringUtil.coalesce(item.getAttr("xmlformat"), "XML").toUpperCase().equals("XMLTABLE");

    for(int i = 0; i < item.getAttrCount("RepeatElement"); ++i) 
    {
      String rawxPath = StringUtil.coalesce(item.getAttr ("RepeatElement", i), "");
      if(!StringUtil.isNullOrEmpty(rawxPath)) 
      {
        item.setAttr("repeatelement", rawxPath, i);
      }
    }
         
    // The repeat path is left as is; appendSep adds the slash when joining, e.g. /root/row and
    // name give /root/row/name.
    String rawxPath = StringUtil.coalesce(item.getAttr ("RepeatElement", 0), "");
    boolean appendSep = false;
    if(!rawxPath.endsWith("/")) {
      appendSep = true;
    }
    
    int rowCount = rowSet.getColumnCount();
    
    Hashtable columnHash = new Hashtable();
    Hashtable aggregateList = new Hashtable();
    for (int i = 0; i < rowCount; i++) 
    {
      String xPath = StringUtil.coalesce(rowSet.getColumnAttr(i, "other:xPath"), ""),
        columnName = rowSet.getColumnName(i),
        valueFormat = StringUtil.coalesce(rowSet.getColumnAttr(i, "other:valueformat"), "").toLowerCase();
      
      // DECIMAL columns are also listed as currencyname entries, whatever their XPath.
      if(rowSet.getColumnType(i) == java.sql.Types.DECIMAL)
      {
        item.setAttr("currencyname#", columnName);
      }
      
      if(xmlTable && StringUtil.isNullOrEmpty(xPath))
      {
        xPath = columnName;
      }
      
      // Same {name} expansion as executeMapped, but @ paths get no special case: any path not
      // starting with / is joined to the repeat path.
      if(xPath.length() > 0) 
      {
        int open = xPath.indexOf('{');
        int close = xPath.indexOf('}');
        if(open == 0 && open < close) {
          String baseUri = item.getAttr(xPath.substring(open + 1, close));
          if(!StringUtil.isNullOrEmpty (baseUri)) {
            if(close == (xPath.length() - 1)) {
              xPath = baseUri;
              if(!xPath.endsWith("/"))
                xPath += "/";
              xPath += columnName;
            } 
            else {
              xPath = baseUri + xPath.substring(close + 1);
            }
          }
        } 
        else if(!xPath.startsWith("/"))
        {          
          xPath = rawxPath + (appendSep ? "/" : "") + xPath;
        }  
      }
      else {
        xPath = rawxPath + (appendSep ? "/" : "") + columnName;
      }
             
      // Aggregate paths keep their indexes and only exact duplicates are skipped; other columns
      // are keyed by lowercased name, so a later column with the same lowercased name replaces the
      // earlier path.
      if(valueFormat.equals("aggregate")) {       
        if (!aggregateList.containsKey(xPath)) {
          aggregateList.put(xPath, "");
          item.setAttr("aggregatepath#", xPath);
          item.setAttr("aggregatename#", columnName);
        }
      } 
      else 
      {
        columnHash.put(columnName.toLowerCase(), xPath);
      }
      
      // A referenced name column.part extends the column's path, numeric parts becoming indexes
      // and others child elements, e.g. address.lines.2 on /root/row/address gives
      // /root/row/address/lines[2].
      for (String referencedName : referencedColumns) 
      {
        if (referencedName.startsWith(columnName + ".") && !columnHash.containsKey(referencedName))
        {
          String path = xPath;
          String[] segments = StringUtil.splitList(referencedName, true, ".");
          for(int s = 1; s < segments.length; ++s)
          {
            if(StringUtil.isNumber(segments[s]))
              path += ("[" + segments[s] + "]");
            else
              path += ("/" + segments[s]);
          }
          columnHash.put(referencedName.toLowerCase(), path);
        }
      }
    }
    
    // Hashtable enumeration order is unspecified, so the pairs are not written in column order.
    Enumeration names = columnHash.keys();
    while (names.hasMoreElements()) 
    {
      String name = (String) names.nextElement();
      if(xmlTable) {
        outputItem.setAttr("rowcolumnmapname#", (String) columnHash.get(name));
        outputItem.setAttr("rowcolumnmapalias#", name);
      }
      else 
      {
        item.setAttr("elementmappath#", (String) columnHash.get(name));
        item.setAttr("elementmapname#", name);
      }
    }
    
    // Mapping uses the query and the resolved uris; in XMLTABLE mode the metadata mapper also
    // writes to outputItem.
    if(rowSet.getDefinition() != null) {
      MappingApplier.applyToQuery(query, rowSet.getDefinition(), item, uris);
      if(metadataEnabled) {
        if(mapper == null)
          mapper = new TableMapper(item, query);
        if(xmlTable) {
          mapper.mapXmlTable(item, context, xmlTable, outputItem);
        }
        else {
          mapper.mapXml(item, context, xmlTable);
         }
       }
     }
    
    XmlParseOperation operation = new XmlParseOperation();
    operation.setUris(uris);
    
    // Same iterator setup as executeMapped, but sized from the handler's connection and recording
    // the parse operation as the holder's owner.
    if(useIterator) {
      RSBIterator iterator = context.iterate(operation, item);
      iterator.setOverflowPolicy(1);
      iterator.setTimeout(connection.getInt("timeout", 60));
      iterator.setQueueSize(connection.getInt("pagesize", 1000) * 5);
      
      StateStore stateStore = (StateStore) context.getObject("statestore");
      IteratorHolder holder = new IteratorHolder();
      holder.iterator = iterator;
      holder.owner = operation;
      stateStore.put(item.getAttr("iteratorid"), holder);
      
      pushPages(context, item, iterator, stateStore);
    } else {
      context.call(operation, item, callback);
    }
  }
  
  /**
   * Copies the three paths from the table when one is given; only if columnnamepath is still empty
   * is the xpath attribute parsed, where name:, value: and row: entries set the matching path and
   * an unprefixed entry sets rowspath, e.g. name:/r/n;/r gives rowspath /r. A later entry
   * overrides an earlier one of the same kind.
   */
  public static void setColumnPaths(RSBItem item, ResultTable table) throws RSBException
  {
    if(table != null) 
    {
      item.setAttr("columnnamepath", table.getValue ("columnnamepath"));
      item.setAttr("columnvaluepath", table.getValue ("columnvaluepath"));
      item.setAttr("rowspath", table.getValue ("rowspath"));
    }
    
    if (StringUtil.isNullOrEmpty(item.getAttr("columnnamepath")))
    {
      String[] paths = StringUtil.tokenize(item.getAttr("xpath"), listSeparator);
      for (String path : paths)
      {
        if (path.startsWith("name:"))
          item.setAttr("columnnamepath", path.substring(5));
        else if (path.startsWith("value:"))
          item.setAttr("columnvaluepath", path.substring(6));
        else if (path.startsWith("row:"))
          item.setAttr("rowspath", path.substring(4));
        else
          item.setAttr("rowspath", path);
      }
    }
  }
  
  public static void pushPage(RSBContext context, RSBItem item, RSBIterator iterator) throws RSBException 
  {
    pushPages(context, item, iterator, null);
  }
  
  /**
   * Pushes at most pagesize items (default 1000) while the iterator has more; on failure the
   * iterator is removed from the store under iteratorid before rethrowing, and pushPage passes no
   * store so nothing is removed.
   */
  public static void pushPages(RSBContext context, RSBItem item, RSBIterator iterator, StateStore store) throws RSBException
  {
    int pushed = 0;
    try 
    {
      while (iterator.hasNext() && pushed < StringUtil.toInt(item.getAttr("pagesize"), 1000))
      {
        pushed++;
        iterator.push(context);
      }
    }
    catch (RSBException e) 
    {
      String id = item.getAttr("iteratorid");
      if(store != null && !StringUtil.isNullOrEmpty(id))
        store.remove(id);
      throw e;
    }
  }
  
  public void clearErrors() throws RSBException {
    try {
      TableStore tStore = connection.getTableStore();
      tStore.dropTable(XmlRequestHandler.errorInfo);
    }
    catch(Exception e) {
      throw ExceptionHelper.asRsbExceptionDefault(e);
    }
  }
  
  /**
   * Drops earlier errors first, so with no errors the table is only dropped; otherwise ErrorInfo
   * gets one URI and Description row per entry, pairing entry i of closeWriter with message i of
   * getErrorMessages.
   */
  public void writeErrors(XmlParseOperation op) throws RSBException {
    try {
      clearErrors();
      if(op == null || op.closeWriter() == null || op.closeWriter().size() == 0)
        return;
      
      TableStore tStore = connection.getTableStore();
            
      ColumnDefinition[] columns = new ColumnDefinition[] {
            new ColumnDefinition("URI", Types.VARCHAR, 2000),
              new ColumnDefinition("Description", Types.VARCHAR, 2000)
      };
            
      tStore.createTable(XmlRequestHandler.errorInfo, columns);
      for(int i = 0; i < op.closeWriter().size(); i++) {
        Vector row = new Vector();
        row.add(op.closeWriter().get(i));
        row.add(op.getErrorMessages().get(i));
        tStore.insertRow(errorInfo, row);
      }
    }
    catch(Exception e) {
      throw ExceptionHelper.asRsbExceptionDefault(e);
    }
  }
  
  /**
   * Stores the resolved URIs for later execute calls, writes the first into uri index 0, and
   * returns whether the item names several sources.
   */
  public boolean resolveUris(RSBContext context, RSBItem item) throws RSBException
  {
    uris = ItemHelper.resolveUris(context, item, uriSeparator, wildcard);
    boolean isMulti = ItemHelper.isMultipleSources(item, uris, uriSeparator, wildcard);
    if(uris.size() > 0)
      item.setAttr("uri", uris.get(0), 0);
    return isMulti;
  }
}
