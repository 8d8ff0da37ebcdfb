/*
 * Runs an XML query for the rssbus engine. exec picks a legacy path or a schema-driven path from
 * the BackwardsCompatibilityMode attribute. Both paths first look in the context's state store for
 * an iterator saved for this item; if one exists and paging metadata is off, they page through it
 * instead of querying again. Otherwise they set up input attributes and either parse documents
 * directly when there is no statement, or build a RowSet from procedure or table columns and
 * execute with this object as callback. fireItem then receives each row, maps it when metadata is
 * on, and reports @affectedrows once for DML statements.
 */
package NorvaNo;

import java.util.Vector;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class XmlQueryOperation extends XmlRequestHandler implements RSBCallback, RSBOperation {
  /** The data model whose dotted table names are vertical tables of a parent table path. */
  static final String ROWSET_DATA_MODEL = "RELATIONAL";

  // false while a DML statement still has to report @affectedrows
  private boolean affectedRowsReported = true;
  
  @Override
  public String info() {
    return "";
  }

  @Override
  public void exec(RSBContext context) throws RSBException {
    initialize(context);
    // The second argument is the fallback, so the schema path runs unless the input turns
    // compatibility mode on.
    boolean backwardsCompatible = StringUtil.toBoolean(this.inputItem.getAttr("BackwardsCompatibilityMode"), false);
    if (backwardsCompatible) {
      execLegacy(context);      
    } else {
      execWithSchema(context);
    }

  }

  public void execLegacy(RSBContext context) throws RSBException {
    // The "XML-" key is stored as iteratorid so that later calls for the same item find the same
    // saved iterator in the state store.
    String itemId = "XML-" + ConfigParser.getIteratorKey(context, this.inputItem);
    this.inputItem.setAttr("iteratorid",  itemId);
    // Paging defaults on only for a statement that is not SELECT, SELECT INTO or a procedure call;
    // with no statement it defaults off, and enablepaging overrides either way.
    boolean metadataDefault = (this.statement != null) && (this.statement.getType() != StatementType.SELECT) && (this.statement.getType() != StatementType.SELECTINTO) && (!this.statement.isProcedure());
    this.metadataEnabled = StringUtil.toBoolean(this.inputItem.getAttr("enablepaging"),  metadataDefault);
    StateStore stateStore = (StateStore)context.getObject("statestore");
    IteratorHolder h = (IteratorHolder)stateStore.get(itemId);
    if (h != null) {
      this.iterator = h.iterator;
    } else {
      this.iterator = null;
    }
    // A saved iterator means an earlier call already produced rows: with paging off the next page
    // is pushed, or the iterator is ended once exhausted; with paging on the query runs afresh.
    if ((this.iterator != null) &&  (!this.metadataEnabled)) {
      if (!this.iterator.hasNext())
        this.iterator.end();
      else
        pushPage(this.context, this.inputItem, this.iterator);
    } else {
      this.inputItem.setAttr("usevectoritems", "TRUE");
      // Keeps the caller's value and falls back to FALSE only when none was given.
      this.inputItem.setAttr("getallrepeatelementtags", StringUtil.ifEmpty(this.inputItem.getAttr("getallrepeatelementtags"), "FALSE"));
      if (this.metadataEnabled) {
        this.inputItem.setAttr("pushrowsnext", "FALSE");
      } else {
        this.inputItem.setAttr("pushrowsnext", "TRUE");
      }
      // With no repeatelement given, each semicolon-separated entry of xpath becomes an indexed
      // repeatelement, e.g. "/a/b;/a/c" gives index 0 "/a/b" and index 1 "/a/c".
      if ((this.inputItem.getAttrCount("repeatelement") == 0) && (!StringUtil.isEmpty(this.inputItem.getAttr("xpath")))) {
        int i=0;
        for(String xpath: StringUtil.split(this.inputItem.getAttr("xpath"), true,  ";")) {
          this.inputItem.setAttr("repeatelement", xpath, i++);
        }
      }
      
      // With no parsed statement the documents are parsed directly, with this instance receiving
      // the items, and nothing else in the method runs; the URIs are resolved just before.
      if (this.statement == null) {
        resolveUris(this.context, this.inputItem);
        XmlParseOperation op = new XmlParseOperation();
        op.setUris(this.uris);
        this.context.call(op, this.inputItem, this);
        return;
      }
      
      RowSet rowSet; 
      if (this.statement.isProcedure()) {
        rowSet = getProcedureColumns();
        addSplitAggregates(this.inputItem, rowSet);
        if (this.metadataEnabled){
          // The final flag is the inverse of metadataEnabled, matching the pushrowsnext attribute
          // set above.
          executeMapped(this.context, rowSet, this.inputItem, this, false);
        }else
          executeMapped(this.context, rowSet, this.inputItem, this, true);
      } else {
        ItemDescriptor itemDescriptor = this.statement.getTable();
        String docName = itemDescriptor.getName();
        // For a local uri the table name is resolved to an input URI, which replaces the uri
        // attribute only when it comes back non-empty.
        if (ItemHelper.isLocalPath(this.inputItem.getAttr("uri"))){
          docName = ItemHelper.getInputUri(this.context, docName);
          if (!StringUtil.isEmpty(docName))
            this.inputItem.setAttr("uri",  docName);
        }
        
        // Columns come from connection metadata for the table's catalog, schema and name.
        Column[] columns = ConfigParser.getColumns((ConnectionSettings) this.connection, itemDescriptor.getCatalog(), itemDescriptor.getSchema(), itemDescriptor.getName());
        rowSet = new RowSet(columns);
        addSplitAggregates(this.inputItem, rowSet);
        this.inputItem.setAttr("query:table", itemDescriptor.getName());
        
        // Only INSERT, UPDATE, UPSERT and DELETE clear the flag; the first fired row then reports
        // @affectedrows, and if no row reaches fireItem to set it back, the check below pushes the
        // count after execution.
        this.affectedRowsReported = !((this.statement.getType() == StatementType.INSERT) || (this.statement.getType() == StatementType.UPDATE) || (this.statement.getType() == StatementType.UPSERT) || (this.statement.getType() == StatementType.DELETE));
        
        if(this.metadataEnabled)
          executeMapped(this.context, rowSet, this.inputItem, this, false);
        else
          executeMapped(this.context, rowSet, this.inputItem, this, true);
        if (!this.affectedRowsReported) {
          this.context.setOutput("@affectedrows", "1");
          this.context.pushItem();
        }
      }
    }
  }
  
  /**
   * For each column whose other:valueformat is "aggregate" in any case, appends its lowercased
   * other:xPath and lowercased name, so the splitaggregatepath and splitaggregatename lists stay
   * paired by position; missing attributes become empty strings.
   */
  private void addSplitAggregates(RSBItem item, RowSet rowSet) throws RSBException {
    int columnCount = rowSet.getColumnCount();
    for(int i=0; i < columnCount; i++) {
      String fmt = StringUtil.ifEmpty(rowSet.getColumnAttr(i,  "other:valueformat"), "").toLowerCase();
      if (fmt.equals("aggregate")) {
        String xpath = StringUtil.ifEmpty(rowSet.getColumnAttr(i, "other:xPath"), "").toLowerCase();
        String name = rowSet.getColumnName(i);
        item.appendAttr("splitaggregatepath", xpath);
        item.appendAttr("splitaggregatename", name.toLowerCase());
      }
    }
  }
  
  /**
   * Shares the iterator lookup and paging default with execLegacy, but derives repeat elements and
   * parent paths from the data model and result tables.
   */
  public void execWithSchema(RSBContext context) throws RSBException {
    String itemId = "XML-" + ConfigParser.getIteratorKey(context, this.inputItem);
    this.inputItem.setAttr("iteratorid",  itemId);
    boolean metadataDefault = (this.statement != null) && (this.statement.getType() != StatementType.SELECT) && (this.statement.getType() != StatementType.SELECTINTO) && (!this.statement.isProcedure());
    this.metadataEnabled = StringUtil.toBoolean(this.inputItem.getAttr("enablepaging"),  metadataDefault);
    StateStore stateStore = (StateStore)context.getObject("statestore");
    IteratorHolder h = (IteratorHolder)stateStore.get(itemId);
    if (h != null) {
      this.iterator = h.iterator;
    } else {
      this.iterator = null;
    }
    if ((this.iterator != null) &&  (!this.metadataEnabled)) {
      if (!this.iterator.hasNext()) {
        this.iterator.end();
        // Besides ending the exhausted iterator, errors gathered by the parse operation that owns
        // it are written, when an owner was recorded.
        XmlParseOperation op = h.owner;
        if (op != null)
          writeErrors(op);
      }else {
        pushPage(this.context, this.inputItem, this.iterator);
      }
    } else {
      if (this.metadataEnabled) {
        this.inputItem.setAttr("pushrowsnext", "FALSE");
      } else {
        this.inputItem.setAttr("pushrowsnext", "TRUE");
        // URIs are resolved only when paging is off; when resolveUris returns true, errors are
        // pushed as rows of the result set.
        if (resolveUris(this.context, this.inputItem)) {
          this.inputItem.setAttr("pusherrorsinresultset",  "TRUE");
        }
      }
      
      if (this.statement == null) {
        XmlParseOperation op = new XmlParseOperation();
        op.setUris(this.uris);
        this.context.call(op, this.inputItem, this);
        return;
      }
      
      RowSet rowSet; 
      if (this.statement.isProcedure()) {
        // Here the xpath-to-repeatelement split happens only for procedures; table queries set
        // repeat elements through applyRepeatElement.
        if ((this.inputItem.getAttrCount("repeatelement") == 0) && (!StringUtil.isEmpty(this.inputItem.getAttr("xpath")))) {
          int i=0;
          for(String xpath: StringUtil.split(this.inputItem.getAttr("xpath"), true,  ";")) {
            this.inputItem.setAttr("repeatelement", xpath, i++);
          }
        }
        rowSet = getProcedureColumns();
        addSplitAggregates(this.inputItem, rowSet);
        if (this.metadataEnabled){
          executeMapped(this.context, rowSet, this.inputItem, this, false);
        }else 
          executeMapped(this.context, rowSet, this.inputItem, this, true);
      } else {
        boolean treatTableAsRowset = false;
        String model;
        // An explicit datamodel attribute wins; otherwise the connection's DataModel property,
        // then documentModel. Only RELATIONAL, in any case, selects the vertical-table branch.
        if (!StringUtil.isEmpty(this.inputItem.getAttr("datamodel"))) {
          model = StringUtil.ifEmpty(this.inputItem.getAttr("datamodel"), this.documentModel);
          treatTableAsRowset = model.toUpperCase().equals(XmlQueryOperation.ROWSET_DATA_MODEL);
        } else {
          model = StringUtil.ifEmpty(this.connection.getProperty("DataModel"), this.documentModel);
          treatTableAsRowset = model.toUpperCase().equals(XmlQueryOperation.ROWSET_DATA_MODEL);
        }
        
        ItemDescriptor itemDescriptor = this.statement.getTable();
        this.inputItem.setAttr("query:table", itemDescriptor.getName());
        // The XMLTABLE format, defaulting to XML and compared in any case, takes column paths from
        // the result table for the full name and ignores the data model.
        if (StringUtil.ifEmpty(this.inputItem.getAttr("xmlformat"), "XML").toUpperCase().equals("XMLTABLE")) {
          ResultTable defaultTable;
          try {
            defaultTable = ConfigParser.getResultTable(context, itemDescriptor.getName(),  true);
          } catch (Exception e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
          }
          setColumnPaths(this.inputItem, defaultTable);
        } else if (treatTableAsRowset) {
          String resultName = "";
          String tableName = "";
          String xpath = "";
          String parentXPath = "";
          // Example: "items.item.detail" gives tableName "detail", resultName "items", xpath
          // "item.detail" and parentXPath "item"; for "items.detail" the first and last dots
          // coincide, so parentXPath stays empty. A name with no dot, or only a leading one,
          // leaves all four empty.
          int j = itemDescriptor.getName().lastIndexOf('.');
          if (j > 0) {
            tableName = itemDescriptor.getName().substring(j + 1);
            int k = itemDescriptor.getName().indexOf('.');
            resultName = itemDescriptor.getName().substring(0,  k);
            xpath = itemDescriptor.getName().substring(k + 1);
            if (k < j)
              parentXPath = itemDescriptor.getName().substring(k + 1,  j);
          }
          ResultTable defaultTable = null;
          String xp = null;
          String pp = null;
          try {
            // If the result table for the last segment has an xpath ending in that segment, the
            // name is treated as a table of its own and the prefix is dropped; lookup failures are
            // swallowed, leaving xp and pp null.
            defaultTable = ConfigParser.getResultTable(context,( StringUtil.isEmpty(tableName) == false) ? tableName : itemDescriptor.getName(),  true);
            
            xp = defaultTable.getAttr("xpath");
            pp = defaultTable.getAttr("parenttablepath");
            
            if (xp != null) {
              if ((!StringUtil.isEmpty(tableName)) && (xp.endsWith(tableName))) {
                resultName = "";
                xpath = "";
              } 
            }
          } catch (Exception e) {}
          // A remaining prefix with no xpath yet takes its base path from the prefix's result
          // table, then from the input xpath, else fails; parenttablepath is the path returned by
          // applyRepeatElement, followed by "." and parentXPath when that is set.
          if ((StringUtil.isEmpty(resultName) == false) && (StringUtil.isEmpty(xp))) {
            try {
              defaultTable = ConfigParser.getResultTable(context, resultName, false);
              xp = defaultTable.getAttr("xpath");
            } catch (Exception e) {}
            if (StringUtil.isEmpty(xp))
              xp = this.inputItem.getAttr("xpath");
            if (StringUtil.isEmpty(xp))
              throw ExceptionHelper.newException(new ErrorDetail("Vertically flattening tables defined in RSD files is not permitted.  A XPath must be specified to vertically flatten this table."));
            xp = applyRepeatElement(this.inputItem, xp, resultName, xpath, model);
            this.inputItem.setAttr("parenttablepath", StringUtil.isEmpty(parentXPath) ? xp : xp + "." + parentXPath);
          } else {
            if (StringUtil.isEmpty(xp)) {
              xp = this.inputItem.getAttr("xpath");
            }
            // The result table's own parenttablepath is copied only when present.
            if (StringUtil.isEmpty(pp) == false) {
              this.inputItem.setAttr("parenttablepath", pp);
            }
            applyRepeatElement(this.inputItem, xp, resultName, xpath, model);
          }
        } else {
          String resultName = "";
          String tableName = "";
          String xp  = null;
          
          // Splits at the first dot: "orders.lines" gives resultName "orders" and tableName
          // "lines"; with no dot, or only a leading one, both stay empty and the full name is
          // looked up.
          int j = itemDescriptor.getName().indexOf('.');
          if (j > 0) {
            resultName = itemDescriptor.getName().substring(0,  j);
            tableName = itemDescriptor.getName().substring(j + 1);
          }
          
          
          // Tracked apart from xp because a found result table may still lack an xpath, and the
          // two cases raise different errors below.
          boolean foundResultTable = false;
          try {
            ResultTable defaultTable = ConfigParser.getResultTable(context,( StringUtil.isEmpty(resultName) == false) ? resultName : itemDescriptor.getName(),  false);
            xp = defaultTable.getAttr("xpath");
            foundResultTable = true;
          } catch (Exception e) {}
          if (StringUtil.isEmpty(xp))
            xp = this.inputItem.getAttr("xpath");
          // Both errors apply only to dotted names with no xpath left after the fallback; the
          // first covers a failed lookup, the second a found table without an xpath.
          if (StringUtil.isEmpty(resultName) == false) {
            if ((foundResultTable == false) && (StringUtil.isEmpty(xp))) {
              throw ExceptionHelper.newException(new ErrorDetail("Invalid vertical table specified for the provided XPaths.  The vertical table must start with the last element in the XPath."));
            }
            if (StringUtil.isEmpty(xp)) {
              throw ExceptionHelper.newException(new ErrorDetail("Vertically flattening tables defined in RSD files is not permitted.  A XPath must be specified to vertically flatten this table."));
            }
          }
          applyRepeatElement(this.inputItem, xp, resultName, tableName, model);
        }
        // Only SELECT collects select-list names with a dot past the first character; other
        // statement types pass an empty vector.
        Vector dottedFields = new Vector();
        if (this.statement.getType() == StatementType.SELECT) {
          QueryBuilder selectList = this.statement.getSelect();
          for(ColumnRef col: selectList.getColumns()) {
            if (col.getName() != null && col.getName().indexOf('.') > 0) {
              dottedFields.add(col.getName());
            }
          }
        }
          
        this.affectedRowsReported = !((this.statement.getType() == StatementType.INSERT) || (this.statement.getType() == StatementType.UPDATE) || (this.statement.getType() == StatementType.UPSERT) || (this.statement.getType() == StatementType.DELETE));
        
        Column[] columns = ConfigParser.getColumns((ConnectionSettings) this.connection, itemDescriptor.getCatalog(), itemDescriptor.getSchema(), itemDescriptor.getName());
        rowSet = new RowSet(columns);
        
        // The last argument is true when paging is off, matching pushrowsnext.
        executeWithColumns(this.context, dottedFields, rowSet, this.inputItem, this, !metadataEnabled);
        
        if (!this.affectedRowsReported) {
          this.context.setOutput("@affectedrows", "1");
          this.context.pushItem();
        }
        
      }
      

    }
  }

  /**
   * Resolves the procedure descriptor, fails when it is null, lists its columns and keeps only
   * those with direction 3.
   */
  private RowSet getProcedureColumns() throws RSBException {
    ItemDescriptor itemDescriptor;
    try{
      itemDescriptor = this.statement.getProcedure();
    } catch (Exception e) {
      throw ExceptionHelper.asRsbExceptionDefault(e);
    }
    if (itemDescriptor == null) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "Could not determine result columns for stored procedure"));
    }
    ProcedureColumnList result;
    try {
      result = this.connection.listProcedureColumns(itemDescriptor.getCatalog(), itemDescriptor.getSchema(),  itemDescriptor.getName());
    } catch (Exception e) {
      throw ExceptionHelper.asRsbExceptionDefault(e);
    }
    
    // keep only columns of type 3
    int i = 0;
    // i advances only when an entry is kept, since removing one shifts the later entries down.
    while ( i <result.count()) {
      if (result.getDirection(i) != 3) {
        result.remove(result.get(i));
      } else
        i ++;
    }
    return new RowSet(result);
  }
  
  
  @Override
  public void fireItem(RSBItem item) throws RSBException {
    
    // Rows are mapped only with paging metadata on and a mapper that matches the item.
    if ((this.metadataEnabled) && (this.mapper != null) && (this.mapper.matches(item)))
      this.mapper.map(item);
    // For DML, the first row without its own @affectedrows is copied aside, an @affectedrows row
    // is pushed, and the copied attributes are restored onto the new output item; the flag is then
    // set whether or not a count was pushed, so this runs once per execution.
    if (!this.affectedRowsReported) {
      if (StringUtil.isEmpty(item.getAttr("@affectedrows"))) {
        RSBItem item2 = context.createItem();
        // The copy uses vector items whenever the source does.
        if (item.isVectorItem())
          item2.useVectorItem(true);
        
        StringUtil.copyAttributes(item,  item2, false);
        context.setOutput("@affectedrows", "1");
        context.pushItem();
        StringUtil.copyAttributes(item2,  context.getOutputItem(), false);
      }
      this.affectedRowsReported = true;
    }
    
    // Every item is pushed, including one that follows an injected @affectedrows row.
    context.pushItem();
  }
}
