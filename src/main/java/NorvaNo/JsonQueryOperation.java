/*
 * Runs a query against JSON data as an RSBus operation and pushes each resulting row to the
 * context through fireItem. exec chooses the legacy or the current path from the
 * BackwardsCompatibilityMode attribute. Both paths first try to continue a paged iterator kept in
 * the state store. Otherwise they set attributes on the output item that say how the JSON is split
 * into rows, then dispatch on the kind of query: none, a stored procedure, or a table query. For
 * table queries the current path works out row paths from the table's result definition and the
 * data model. The readOnly field, shared with fireItem, makes sure a write query reports
 * @affectedrows exactly once.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Vector;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class JsonQueryOperation extends RestOperationBase
    implements RSBCallback, RSBOperation{

  /**
   * Cleared for insert, update, upsert and delete statements; fireItem sets it back to true after
   * the first item, and the check after execute relies on that.
   */
  private boolean readOnly = true;

  @Override
  public String info(){
    return "" ;
  }

  @Override
  public void exec(RSBContext context) throws RSBException {
    initialize(context);
    // The attribute defaults to false, so runCurrent is the usual path.
    boolean backwardsCompatibilityMode = StringUtil.toBoolean(outputItem.getAttr("BackwardsCompatibilityMode"), false);
    if (backwardsCompatibilityMode){
      runLegacy(context);
    }else{
      runCurrent(context);
    }
  }

  public void runLegacy(RSBContext context) throws RSBException{
    //Try to get existing iterator
    String iteratorId = "JSON-"+ConfigParser.getIteratorId(context, outputItem);
    outputItem.setAttr("iteratorid", iteratorId);

    //Paging is on by default only for queries other than select, select into and stored procedures.
    boolean enablepagingDefaultValue = query != null &&
        query.getType() != Session.SELECT
            && query.getType() != Session.SELECTINTO
            && !query.isProcedure();
    // An enablepaging attribute overrides the default; with no attribute, a plain SELECT gives
    // false and an UPDATE gives true.
    batchMode = StringUtil.toBoolean(outputItem.getAttr("enablepaging"), enablepagingDefaultValue);
    StateStore stateStore = (StateStore)context.getObject("statestore");
    IteratorHolder iteratorHolder2 = (IteratorHolder) stateStore.get(iteratorId);

    //A stored iterator serves the next page without running the query again.
    if (iteratorHolder2 != null && iteratorHolder2.iterator != null && !batchMode){
      iterator = iteratorHolder2.iterator;

      if (iterator.hasNext()) {
        // Serves at most pagesize rows, 1000 when the attribute is unset; an exhausted iterator
        // returns no rows and the query is not run again.
        fetchRows(outputItem, StringUtil.toInt(outputItem.getAttr("pagesize"), 1000));
      }
      return;
    }

    outputItem.setAttr("usevectoritems", "TRUE");
    // Any value the caller already gave is kept; otherwise it becomes FALSE.
    outputItem.setAttr("getallrepeatelementtags", StringUtil.valueOrDefault(outputItem.getAttr("getallrepeatelementtags"), "FALSE"));
    if (batchMode)
      outputItem.setAttr("pushrowsnext", "FALSE");
    else
      outputItem.setAttr("pushrowsnext", "TRUE");

    // indexxpathnodes defaults to true and is copied onto indexparentnodes.
    if (StringUtil.toBoolean(outputItem.getAttr("indexxpathnodes"), true)) {
      outputItem.setAttr("indexparentnodes", "TRUE");
    }
    else {
      outputItem.setAttr("indexparentnodes", "FALSE");
    }

    //convert repeatelement that contains ';' to repeatelement[0..n] items.
    if (outputItem.getAttrCount("repeatelement") > 0){
      boolean hasSemiColon = false;
      ArrayList repeatelements = new ArrayList();
      for (int i=0; i<outputItem.getAttrCount("repeatelement"); i++){
        String attr = StringUtil.valueOrDefault(outputItem.getAttr("repeatelement", i),"");
        // The test is indexOf > 0, so a value that starts with ';' is kept whole and is not split.
        if (attr.indexOf(';') > 0){
          hasSemiColon = true;
          // Splits the repeatelement value at index i.
          String[] paths = StringUtil.split(outputItem.getAttr("repeatelement", i), true, ";");
          for (String path : paths)
            repeatelements.add(path);
        }else{
          repeatelements.add(outputItem.getAttr("repeatelement", i));
        }
      }
      // The attributes are rewritten only when something was split; for example
      // repeatelement[0]="a;b" and [1]="c" become a, b and c at indexes 0 to 2.
      if (hasSemiColon){
        outputItem.clearAttrs("repeatelement");
        for (int i=0;i<repeatelements.size(); i++){
          outputItem.setAttr("repeatelement", (String) repeatelements.get(i), i);
        }
      }
      repeatelements.clear();
    }else{
      //convert jsonpath to repeatelement[0..n] items.
      if (!StringUtil.isEmpty(outputItem.getAttr("jsonpath"))){
        int i=0;
        // For example, jsonpath "$.a;$.b" gives repeatelement[0]="$.a" and repeatelement[1]="$.b".
        for (String path : StringUtil.split(outputItem.getAttr("jsonpath"), true, ";")){
          outputItem.setAttr("repeatelement", path, i);
          i+=1;
        }
      }
    }

    //no query passed: run the parse operation on the output item
    if (query == null){
      // With no query, the output item alone drives an XmlParseOperation2 call, with this
      // operation passed as the callback.
      this.context.call(new XmlParseOperation2(), outputItem, this);
    }else if (query.isProcedure()){
      FieldMap map = getResultColumns();
      execute(this.context, map, outputItem, this);
    }
    else{
      ItemDescriptor id = query.getStatement().getTable();
      String blobQuery = id.getName();
      // The uri is replaced only when it is a local path and a non-empty input uri is found for
      // the table name.
      if (ItemHelper.isLocalPath(outputItem.getAttr("uri"))){
        String uri = ItemHelper.getInputUri(this.context, blobQuery);
        if (!StringUtil.isEmpty(uri))
          outputItem.setAttr("uri", uri);
      }

      outputItem.setAttr("query:table", id.getName());
      // The write types give true and the next line negates it, so a DELETE leaves readOnly false
      // and a SELECT leaves it true.
      readOnly = query.getType() == Session.INSERT
          || query.getType() == Session.UPDATE
          || query.getType() == Session.UPSERT
          || query.getType() == Session.DELETE;
      readOnly = !readOnly;
      FieldMap map = new FieldMap(ConfigParser.getColumns((ConnectionSettings) connection,
          id.getCatalog(), id.getSchema(), id.getName()));
      execute(this.context, map, outputItem, this);
      // A write query that produced no items through fireItem still pushes one item with
      // @affectedrows set to 1.
      if (!readOnly){
        this.context.setOutput("@affectedrows", "1");
        this.context.pushItem();
      }
    }
  }

  /**
   * Uses the same paging and iterator reuse as runLegacy, but resolves the uris first. For table
   * queries it sets row paths from the result table definition and the data model, then runs
   * executeWithPaths.
   */
  public void runCurrent(RSBContext context) throws RSBException{
    //Try to get existing iterator
    String iteratorId = "JSON-"+ConfigParser.getIteratorId(context, outputItem);
    outputItem.setAttr("iteratorid", iteratorId);

    //Paging is on by default only for queries other than select, select into and stored procedures.
    boolean enablepagingDefaultValue = query != null &&
        query.getType() != Session.SELECT
            && query.getType() != Session.SELECTINTO
            && !query.isProcedure();
    batchMode = StringUtil.toBoolean(outputItem.getAttr("enablepaging"), enablepagingDefaultValue);
    StateStore stateStore = (StateStore)context.getObject("statestore");
    IteratorHolder iteratorHolder2 = (IteratorHolder) stateStore.get(iteratorId);

    //A stored iterator serves the next page without running the query again.
    if (iteratorHolder2 != null && iteratorHolder2.iterator != null && !batchMode){
      iterator = iteratorHolder2.iterator;

      if (iterator.hasNext()) {
        // Pages are read from the stored iterator with the same 1000-row default as the legacy
        // path.
        fetchRows(outputItem, StringUtil.toInt(outputItem.getAttr("pagesize"), 1000));
      }else{
        //take over the uris of the stored request
        GetOperation getOperation = (GetOperation)stateStore.get("getop");
        if(getOperation != null && getOperation.uris != null){
          uris = getOperation.uris;
        }
      }
      return;
    }

    if (batchMode){
      outputItem.setAttr("pushrowsnext", "FALSE");
    }
    else {
      outputItem.setAttr("pushrowsnext", "TRUE");
    }
    // When resolveUris returns true, pusherrorsinresultset is also set to TRUE.
    if(resolveUris(this.context, outputItem))
      outputItem.setAttr("pusherrorsinresultset", "TRUE");

    //no query passed: call the uris on the output item
    if (query == null){
      RestCallOperation op = new RestCallOperation();
      op.setUris(uris);
      this.context.call(op, outputItem, this);
    }else if (query.isProcedure()){
      //convert jsonpath to repeatelement[0..n] items.
      if (outputItem.getAttrCount("repeatelement") == 0 && !StringUtil.isEmpty(outputItem.getAttr("jsonpath"))){
        int i=0;
        for (String path : StringUtil.split(outputItem.getAttr("jsonpath"), true, ";")){
          outputItem.setAttr("repeatelement", path, i);
          i+=1;
        }
      }
      FieldMap map = getResultColumns();
      executeDefault(this.context, map, outputItem, this);
    }
    else{
      ItemDescriptor id = query.getStatement().getTable();
      outputItem.setAttr("query:table", id.getName());

      ArrayList keys = null;
      ResultTable tps = null;
      // A missing result table is an error only for JSONROWS, which reads its paths from tps.
      // Otherwise tps stays null, and a later tps.getValue lands in the surrounding catch and
      // leaves jsonPath null.
      try {
        tps = ConfigParser.getResultTable(context, id.getName(), true);
      } catch (Exception e) {
        if (StringUtil.valueOrDefault(outputItem.getAttr("jsonformat"), "JSON").toUpperCase().equals("JSONROWS")) {
          throw ExceptionHelper.asRsbExceptionDefault(e);
        }
      }

      String datamodel;
      boolean isRelationalModel;
      // The item's datamodel attribute takes priority over the connection's DataModel property;
      // only RELATIONAL, in any case, picks the relational branch.
      if (!StringUtil.isEmpty(outputItem.getAttr("datamodel"))){
        datamodel = StringUtil.valueOrDefault(outputItem.getAttr("datamodel"),"DOCUMENT");
        isRelationalModel = datamodel.toUpperCase().equals("RELATIONAL");
      }else{
        datamodel = StringUtil.valueOrDefault(connection.getProperty("DataModel"),"DOCUMENT");
        isRelationalModel = datamodel.toUpperCase().equals("RELATIONAL");
      }

      String rootTable = getRootTableName(outputItem, null);

      // Paths come from the result table first, and only when columnspath is still empty are they
      // read from prefixed jsonpath entries.
      if (StringUtil.valueOrDefault(outputItem.getAttr("jsonformat"), "JSON").toUpperCase().equals("JSONROWS")) {
        outputItem.setAttr("columnspath", tps.getValue("columnspath"));
        outputItem.setAttr("columnnamepath", tps.getValue("columnnamepath"));
        outputItem.setAttr("rowspath", tps.getValue("rowspath"));
        outputItem.setAttr("rowvaluepath", tps.getValue("rowvaluepath"));

        //without a columns path the paths are read from the jsonpath.
        if (StringUtil.isEmpty(outputItem.getAttr("columnspath"))) {
          String jsonpath = outputItem.getAttr("jsonpath");
          String[] jpaths = StringUtil.split(jsonpath, true, ";");
          //handling jsonrows/rowvalues jsonpaths.
          if (jpaths != null){
            String rowsPath = "";
            // For example, "column:$.cols;row:$.rows" sets columnspath to "$.cols" and rowspath to
            // "$.rows"; the substring lengths 7, 11, 4 and 9 match the prefix lengths.
            for (String jpath : jpaths) {
              if (jpath.startsWith("column:")) {
                rowsPath = jpath.substring(7);
                outputItem.setAttr("columnspath", rowsPath);
                continue;
              }
              if (jpath.startsWith("columnname:")) {
                rowsPath = jpath.substring(11);
                outputItem.setAttr("columnnamepath", rowsPath);
                continue;
              }
              if (jpath.startsWith("row:")) {
                rowsPath = jpath.substring(4);
                outputItem.setAttr("rowspath", rowsPath);
                continue;
              }
              if (jpath.startsWith("rowvalue:")) {
                rowsPath = jpath.substring(9);
                outputItem.setAttr("rowvaluepath", rowsPath);
                continue;
              }
               // An entry without a prefix is taken as the rows path, overwriting any earlier row:
               // entry.
               outputItem.setAttr("rowspath", jpath);
            }
          }
        }
      }
      else if (isRelationalModel){
        String jsonPath = null;
        ResultTable tps2 = null;
        String blobQuery = "";
        String lastTable = "";
        String ptName = "";
        String innerTable ="";
        String tableName = null;
        String tablePath = null;

        //split a dotted table name into parent, inner and last table
        int dotIndex = id.getName().lastIndexOf('.');
        if (dotIndex > 0) {
          lastTable = id.getName().substring(dotIndex + 1);
          dotIndex = id.getName().indexOf('.');
          blobQuery = id.getName().substring(0, dotIndex);
          ptName = id.getName().substring(dotIndex + 1);
          dotIndex = ptName.lastIndexOf('.');
          if (dotIndex > 0) {
            innerTable = ptName.substring(0,dotIndex);
          }
        }

        try {
          // When the name is dotted, the definition for the last table replaces the one loaded for
          // the full name.
          if (!StringUtil.isEmpty(lastTable)) {
            tps = ConfigParser.getResultTable(context, lastTable, false);
          }
          jsonPath = tps.getValue("jsonpath");
          tableName = tps.getValue("parenttablename");
          tablePath = tps.getValue("parenttablepath");
          //the jsonpath ends with the last table, so it is not a flattened table.
          if (jsonPath != null && !StringUtil.isEmpty(lastTable) && jsonPath.endsWith(lastTable)){
            blobQuery = "";
            ptName = "";
          }

        } catch (Exception e) {
          //the table has no path definition
        }

        //vertical table without a jsonpath: take the jsonpath of its parent
        if (!StringUtil.isEmpty(blobQuery) && StringUtil.isEmpty(jsonPath)){
          try {
            tps2 = ConfigParser.getResultTable(context, blobQuery, false);
            jsonPath = tps2.getValue("jsonpath");
          } catch (Exception e) {
            //the parent has no path definition
          }
          // If neither the table nor its parent gives a path, the item's own jsonpath is used, and
          // it is an error if that is empty too.
          if (StringUtil.isEmpty(jsonPath)) {
            jsonPath = outputItem.getAttr("jsonpath");
          }

          if (StringUtil.isEmpty(jsonPath)) {
            throw ExceptionHelper.newException(new ErrorDetail("Vertically flattening tables defined in RSD files is not permitted.  A JSONPath must be specified to vertically flatten this table."));
          }
          String tn = applyVerticalTable(outputItem, jsonPath, rootTable, blobQuery, ptName, datamodel);

          // With innerTable "b", the parent table path becomes the returned name followed by ".b".
          tn = (StringUtil.isEmpty(innerTable)) ? tn : tn+"."+innerTable;
          outputItem.setAttr("parenttablepath", tn);
        }else{
          // Not a vertical table: the table's own parent name and path are copied onto the item
          // only when they are set.
          if (StringUtil.isEmpty(jsonPath))
            jsonPath = outputItem.getAttr("jsonpath");

          if (!StringUtil.isEmpty(tableName))
            outputItem.setAttr("parenttablename", tableName);

          if (!StringUtil.isEmpty(tablePath))
            outputItem.setAttr("parenttablepath", tablePath);

          applyVerticalTable(outputItem, jsonPath, rootTable, blobQuery, ptName, datamodel);
        }
      }
      else{//it's document.
        String jsonPath = null;
        String blobQuery = "";
        String ptName = "";

        //split a dotted table name into parent and child table
        int dotIndex = id.getName().indexOf('.');
        if (dotIndex > 0) {
          blobQuery = id.getName().substring(0, dotIndex);
          ptName = id.getName().substring(dotIndex + 1);
        }

        boolean foundTable = false;
        try {
          if (!StringUtil.isEmpty(blobQuery)) {
            tps = ConfigParser.getResultTable(context, blobQuery, false);
          }
          jsonPath = tps.getValue("jsonpath");
          // Set only when reading jsonpath from tps did not throw, which tells a missing parent
          // definition apart from one with an empty path.
          foundTable=true;

        } catch (Exception e) {
          //the table has no path definition
        }

        if (StringUtil.isEmpty(jsonPath))
          jsonPath = outputItem.getAttr("jsonpath");

        // For a dotted name, a missing parent definition with no jsonpath gives the first error,
        // and a found parent with no jsonpath from any source gives the second.
        if (!StringUtil.isEmpty(blobQuery)){
          if (foundTable == false && StringUtil.isEmpty(jsonPath)){
            throw ExceptionHelper.newException(new ErrorDetail("Invalid vertical table specified for the provided JSONPaths.  The vertical table must start with the last element in the JSONPath."));
          }
          if (StringUtil.isEmpty(jsonPath)){
            throw ExceptionHelper.newException(new ErrorDetail("Vertically flattening tables defined in RSD files is not permitted.  A JSONPath must be specified to vertically flatten this table."));
          }
        }
        applyVerticalTable(outputItem, jsonPath, rootTable, blobQuery, ptName, datamodel);
      }

      Vector fields = new Vector();
      //specify datapath for select query.
      if (query.getType() == Session.SELECT) {
        QueryBuilder QueryBuilder2 = query.getSelect();
        for (ColumnRef cf : QueryBuilder2.getColumns()) {
          String colName = cf.getName();
          if (colName != null && colName.indexOf('.') > 0) {
            //datapath columns (columnref)
            fields.add(colName);
          }
        }
      }

      readOnly = query.getType() == Session.INSERT
          || query.getType() == Session.UPDATE
          || query.getType() == Session.UPSERT
          || query.getType() == Session.DELETE;
      readOnly = !readOnly;
      FieldMap map = new FieldMap(ConfigParser.getColumns((ConnectionSettings) connection,
          id.getCatalog(), id.getSchema(), id.getName()));
      // The collected data-path columns go to the execution together with the table's column map.
      executeWithPaths(this.context, fields, map, outputItem, this);
      if (!readOnly){
        this.context.setOutput("@affectedrows", "1");
        this.context.pushItem();
      }
    }
  }

  /**
   * Builds the result set columns of the stored procedure being queried.
   */
  private FieldMap getResultColumns() throws RSBException {
    // Reads the procedure's columns and keeps those with direction 3 as the result set.
    ItemDescriptor id;
    try {
      id = query.getProcedure();
    }
    catch (Exception ex) {
      throw ExceptionHelper.asRsbExceptionDefault(ex);
    }
    // A query that names no procedure cannot give result columns, so a metadata error is raised.
    if (id == null) {
      throw ExceptionHelper.newException(
          new ErrorDetail(ErrorCategory.METADATA,
              "Could not determine result columns for stored procedure"));
    }

    ProcedureColumnList cols;
    try {
      cols = connection.listProcedureColumns(id.getCatalog(), id.getSchema(), id.getName());
    } catch (Exception ex) {
      throw ExceptionHelper.asRsbExceptionDefault(ex);
    }

    //keep only the columns of type 3
    int i = 0;
    // The index moves on only when a column is kept, because removing one shifts the next column
    // into position i.
    while (i < cols.count()) {
      if (cols.getDirection(i) != 3) {
        cols.remove(cols.getColumn(i));
        continue;
      }
      i++;
    }
    return new FieldMap(cols);
  }

  @Override
  public void fireItem(RSBItem item) throws RSBException {

    if (batchMode && tableMapper != null && tableMapper.accepts(item))
      tableMapper.record(item);

    if (!readOnly){
      //the first item of a write query reports the affected rows
      if (StringUtil.isEmpty(item.getAttr("@affectedrows"))){
        // The incoming item's attributes are saved in tempItem, the affected-rows output is
        // pushed, and then the saved attributes are copied onto the context's output item before
        // the row itself is pushed.
        RSBItem tempItem = context.createItem();
        if (item.isVectorItem())
          tempItem.useVectorItem(true);

        StringUtil.copyAttributes(item, tempItem, false);
        context.setOutput("@affectedrows", "1");
        context.pushItem();
        StringUtil.copyAttributes(tempItem, context.getOutputItem(), false);
      }
      // From here on the check is skipped, and the push after execute in the run methods is
      // skipped too, so @affectedrows is pushed only once.
      readOnly = true;
    }
    context.pushItem();
  }
}
