/*
 * Reports the tables an XML source exposes as metadata rows, one pushed item per table. exec reads
 * catalog and schema, then either pushes one table for the first expanded URI in
 * backwards-compatibility mode or resolves candidate URIs and calls discoverMetadata, which tries
 * each through processXmlMetadata until one succeeds. processXmlMetadata picks the table layout
 * from the XMLFormat, DataModel, TableName and XPath connection properties, writing outputs to the
 * shared context before each pushItem. The methods share the outputItem attributes, the fields set
 * in exec and the uri attribute set before each attempt.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class XmlMetadataOperation extends XmlRequestHandler implements RSBOperation {
  /**
   * Holds resolveUris' result; when true the XMLTABLE and single-table document branches add
   * other:pusherrorsinresultset.
   */
  boolean pushErrors = false;
  /**
   * Read from the connection at the start of exec and written into every pushed row.
   */
  String catalogName;
  String schemaName;

  @Override
  public String info() {
    return "";
  }

  @Override
  public void exec(RSBContext context) throws RSBException {
    initialize(context);
    catalogName = connection.getCatalog();
    schemaName = connection.getSchema();

    // Stops before any row is pushed, though catalog and schema are already read.
    if(! ConfigParser.isEnabled(this.context)) return;

    // Compatibility mode pushes at most one row without parsing; a null listing passes a null URI,
    // and only the first expanded file is used.
    boolean backwardsCompatibilityMode = StringUtil.toBoolean(outputItem.getAttr("BackwardsCompatibilityMode"), false);
    if(backwardsCompatibilityMode) {
      String[] expandedUris = ItemHelper.listFiles(outputItem.getAttr("URI", 0), this.context, outputItem, true);
      pushTableForUri(context, expandedUris != null ? expandedUris[0] : null);
    } else {
      pushErrors = resolveUris(this.context, this.outputItem);
      discoverMetadata(context);
    }
  }

  public void discoverMetadata(RSBContext context) throws RSBException {
    // Candidate URIs are tried in order and the first that processXmlMetadata handles without
    // throwing ends the search; each failure is logged at level 3 with its exception.
    if(StringUtil.isNullOrEmpty(outputItem.getAttr("metadatadiscoveryuri"))) {
      HttpTransport logger = ConfigParser.getLogger(this.context);
      Exception lastExc = null;
      for(String uri : uris) {
        outputItem.setAttr("uri", uri);

        try{ 
          processXmlMetadata(context);
          return;
        } catch(Exception exc) {
          lastExc = exc;
          if(logger != null) {
            logger.log(3, LogCategory.GENERAL.child("XMLValidation"), uri + " is not a valid XML resource.");
            logger.log(3, LogCategory.GENERAL.child("XMLValidation"), exc);
          }
        }
      }

      // When every candidate fails the last exception is wrapped, and with no candidates a plain
      // error is raised; both are non-retryable.
      if(lastExc != null) {
        ErrorDetail errorDetail = new ErrorDetail(ErrorCategory.METADATA, "Unable to find any valid XML resource for supplied URI: " + StringUtil.messageOf(lastExc));
        throw ExceptionHelper.wrapException(lastExc, errorDetail).setRetryable(false);
      } else {
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "Unable to find any valid XML resource for supplied URI.")).setRetryable(false);
      }
    } else {
      // An explicit discovery URI is used alone, so its errors propagate with no fallback.
      outputItem.setAttr("uri", outputItem.getAttr("metadatadiscoveryuri"));
      processXmlMetadata(context);
    }
  }

  public void pushTableForUri(RSBContext context, String expandedUri) throws RSBException {
    // Without a TableName property a row named XMLData is pushed only when both uri and xpath
    // attributes are set.
    if(StringUtil.isNullOrEmpty(connection.getProperty("TableName"))) {
      if(StringUtil.isNullOrEmpty(outputItem.getAttr("uri")) || StringUtil.isNullOrEmpty(outputItem.getAttr("xpath"))) return;
      this.context.setOutput("tablename","XMLData");
      this.context.setOutput("other:uri", expandedUri);
      this.setCommonOutputs();
      this.context.pushItem();
    } else {
      this.context.setOutput("tablename", connection.getProperty("TableName"));
      this.context.setOutput("other:uri", expandedUri);
      this.setCommonOutputs();
      this.context.pushItem();
    }
  }

  public void processXmlMetadata(RSBContext context) throws RSBException {
    if(StringUtil.isNullOrEmpty(outputItem.getAttr("uri", 0))) return;
    String expandedUri = outputItem.getAttr("uri", 0);

    String rootTableName = getRootTableName(outputItem, (String) null);

    // XMLTABLE describes one table named after the root, its row, column-name and column-value
    // paths taken from prefixed xpath entries.
    if(StringUtil.defaultIfEmpty(connection.getProperty("XMLFormat"), "XML").toUpperCase().equals("XMLTABLE")) {
      if(StringUtil.isNullOrEmpty(outputItem.getAttr("XPath"))){
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, 327683, "An XPath value must be specified when using the " + connection.getProperty("XMLFormat").toUpperCase() + " XMLFormat."));
      } else {
        this.context.setOutput("BaseCatalogName", catalogName);
        this.context.setOutput("BaseSchemaName", schemaName);
        // Entries prefixed name:, value: or row: set the matching path with the prefix stripped,
        // unprefixed ones set rowspath, and a later entry of a kind overrides an earlier one.
        for(String val : splitXPaths(outputItem.getAttr("xpath"))){
          if(val.startsWith("name:")) {
            this.context.setOutput("columnnamepath", val.substring(5));
          } else if(val.startsWith("value:")) {
            this.context.setOutput("columnvaluepath", val.substring(6));
          } else if(val.startsWith("row:")) {
            this.context.setOutput("rowspath", val.substring(4));
          } else {
            this.context.setOutput("rowspath", val);
          }
        }

        this.context.setOutput("xmlformat",connection.getProperty("XMLFormat").toUpperCase());
        this.context.setOutput("tablename", rootTableName);
        this.context.setOutput("TableType", "TABLE");
        if(pushErrors) {
          this.context.setOutput("other:pusherrorsinresultset", "TRUE");
        }
        this.context.setOutput("IsInsertable", "false");
        this.context.setOutput("IsUpdateable", "false");
        this.context.setOutput("IsDeletable", "false");
        this.context.pushItem();
      }
      return;
    }

    String dataModel = StringUtil.defaultIfEmpty(connection.getProperty("DataModel"), documentModel);
    // The chosen model is upper-cased before comparing, so one table per repeating path is
    // produced only for the relational model.
    boolean normalize = dataModel.toUpperCase().equals(XmlMetadataOperation.relationalModel);
    String pathSeparator = StringUtil.defaultIfEmpty(this.connection.getProperty("PathSeparator"), "_");

    ArrayList<String> xpaths;
    StringBuilder uriXpaths = new StringBuilder();
    
    // Without an XPath property the xpaths are each feed item's repeatelement attribute; otherwise
    // the context call runs with an EmptyCallback and the xpath attribute is split.
    if(StringUtil.isNullOrEmpty(this.connection.getProperty("XPath"))) {
      FeedCollector collector = new FeedCollector();
      RSBItem[] items = this.context.getFeed(collector, this.outputItem, null);
      xpaths = new ArrayList<String>();
      for(int i = 0; i < items.length; i++) {
        xpaths.add(items[i].getAttr("repeatelement"));
      }
    } else {
      FeedCollector collector = new FeedCollector();
      this.context.call(collector, this.outputItem, new EmptyCallback());
      xpaths = splitXPaths(outputItem.getAttr("xpath"));
    }

    // The joined, trimmed list feeds other:xpath, while table naming below still uses the
    // untrimmed list.
    for(String xpaths2 : StringUtil.trimAll(xpaths.toArray(new String[]{}))){
      if(uriXpaths.length() > 0){
        uriXpaths.append(listSeparator);
      }
      uriXpaths.append(xpaths2);
    }

    Hashtable<String, String> currentTables = null;
    checkNestedXPaths(xpaths, this.connection.getProperty("DataModel"));
    String tableName = connection.getProperty("TableName");
    // A TableName outside the relational model yields one row covering all xpaths.
    if(!normalize && ! StringUtil.isNullOrEmpty(tableName)) {
      this.context.setOutput("tablename", tableName);
      this.context.setOutput("other:metadatadiscoveryuri", expandedUri);
      if(uriXpaths.length() > 0) {
        this.context.setOutput("other:xpath", uriXpaths.toString());
      }
      this.setCommonOutputs();
      this.context.pushItem();
      return;
    } else if(normalize) {
      // currentTables records every name ever claimed, including ones later renamed away;
      // xpathsToTables maps each final name to its xpath.
      currentTables = new Hashtable<String, String>();
      Hashtable<String, String> xpathsToTables = new Hashtable<String, String>();
      int i = 0;
      // Each xpath is named by its last segment, skipping a trailing wildcard segment. On a clash
      // the earlier owner gains parent segments until its name outgrows the candidate, and the new
      // path is prefixed too: /a/item then /b/item become a_item and b_item. Since item stays in
      // currentTables, a third /c/item still clashes and becomes c_item.
      while(i < xpaths.size()){
        String xpath = xpaths.get(i);
        String[] parts = StringUtil.split(xpath, true, "/");
        String possibleTableName = rootTableName;
        int j = 0;
        if(parts.length > 0) {
          j = parts.length - 1;
          possibleTableName = parts[j];
        }
        if(possibleTableName.equals(PathTableBase.wildcardReplacement))
        {
          if(j > 0) {
            j--;
            possibleTableName = parts[j];
          } else {
            possibleTableName = rootTableName;
          }
        }
        while(currentTables.containsKey(possibleTableName) && j > 0){
          currentTables.put(possibleTableName, "");
          if(xpathsToTables.containsKey(possibleTableName)){
            String existingXPath = xpathsToTables.get(possibleTableName);
            // A repeated xpath keeps its name instead of being renamed against itself.
            if(existingXPath.equals(xpath)) {
              break;
            }
            String[] existingParts = StringUtil.split(existingXPath, true, "/");
            int k = existingParts.length - 1;
            String existingTable = possibleTableName;
            if(k >= 0 && existingParts[k].equals(PathTableBase.wildcardReplacement))
            {
              k--;
              existingTable = existingParts[k];
            }
            while(existingTable.length() <= possibleTableName.length() && k > 0){
              k--;
              existingTable = existingParts[k] + pathSeparator + existingTable;
            }

            xpathsToTables.remove(possibleTableName);
            xpathsToTables.put(existingTable, existingXPath);
            currentTables.put(existingTable, "");
          }
          j--;
          possibleTableName = parts[j] + pathSeparator + possibleTableName;
        }
        // With no parent segment left and the name still mapped, a numeric suffix from 2 upward is
        // appended, e.g. item2.
        if(j == 0 && xpathsToTables.containsKey(possibleTableName)) {
          int k = 2;
          while(xpathsToTables.containsKey(possibleTableName + k)){
            k++;
          }
          possibleTableName = possibleTableName + k;
        }
        currentTables.put(possibleTableName, "");
        xpathsToTables.put(possibleTableName, xpath);
        i++;
      }
      currentTables.clear();
      Hashtable<String, String> tablesToXPaths = new Hashtable<String, String>();
      Enumeration<String> e = xpathsToTables.keys();
      while(e.hasMoreElements()){
        String key = e.nextElement();
        tablesToXPaths.put(xpathsToTables.get(key), key);
      }
      // Hashtable enumeration order is unspecified, so rows are not pushed in xpath order.
      for(Enumeration<String> keys = xpathsToTables.keys(); keys.hasMoreElements();){
        String tablePath = keys.nextElement();
        String tableXPath = xpathsToTables.get(tablePath);
        this.context.setOutput("tablename",tablePath);
        this.context.setOutput("other:metadatadiscoveryuri", expandedUri);
        this.context.setOutput("other:xpath", tableXPath);
        StringBuilder excludePathsSB = new StringBuilder();
        String parentTablePath = "";
        // Descendant xpaths go into excludepaths, dropping the last two characters of those ending
        // in a slash and the wildcard; the longest proper ancestor, matched on whole segments via
        // the appended slash, becomes the parent, so /a is parent of /a/b but not /ab.
        for(String xpath : xpaths){
          if(xpath.equals(tableXPath)) continue;
          if(xpath.startsWith(tableXPath + "/")){
            if(excludePathsSB.length() > 0) excludePathsSB.append(listSeparator);
            if(xpath.endsWith("/" + PathTableBase.wildcardReplacement)){
              excludePathsSB.append(xpath.substring(0, xpath.length() - 2));
            } else{
              excludePathsSB.append(xpath);
            }
          }
          else if((tableXPath + "/").startsWith(xpath + "/") && xpath.length() > parentTablePath.length()){
            parentTablePath = xpath;
          }
        }
        this.context.setOutput("other:excludepaths",excludePathsSB.toString());
        // The parent name is set only when the parent path is itself a table's xpath; a top-level
        // table gets an empty parent path.
        if(tablesToXPaths.containsKey(parentTablePath)) this.context.setOutput("other:parenttablename", tablesToXPaths.get(parentTablePath));
        this.context.setOutput("other:parenttablepath", parentTablePath);

        setCommonOutputs();
        this.context.pushItem();
      }
    }    
    else{
      // The table path starts as the first xpath and is replaced by any later xpath that prefixes
      // it, e.g. /a/b then /a gives /a.
      String parentXPath = "";
      for(String xpath : xpaths){
        if(parentXPath.length() == 0){
          parentXPath = xpath;
        }
        else if(parentXPath.startsWith(xpath)) {
          parentXPath = xpath;
        }
      }
      tableName = rootTableName;
      // The name is the last segment, the one before it when the last is the wildcard, or the root
      // name when the path ends in a slash or too little remains.
      if(!StringUtil.isNullOrEmpty(parentXPath)) {
        int index = parentXPath.lastIndexOf('/');
        tableName = parentXPath.substring(index +1);
        if(StringUtil.isNullOrEmpty(tableName)) {
          tableName = rootTableName;
        } else if(tableName.equals(PathTableBase.wildcardReplacement)) {
          parentXPath = parentXPath.substring(0, index);
          index = parentXPath.lastIndexOf('/');
          if(index <= 0 && parentXPath.length() <= 1) {
            tableName = rootTableName;
          } else {
            tableName = parentXPath.substring(index + 1);
          }
        }
      }
      this.context.setOutput("tablename", tableName);
      this.context.setOutput("other:metadatadiscoveryuri", expandedUri);
      if(pushErrors) this.context.setOutput("other:pusherrorsinresultset", "TRUE");
      if(uriXpaths.length() > 0) this.context.setOutput("other:xpath", uriXpaths.toString());
      this.setCommonOutputs();
      this.context.pushItem();
    }
  }

  /**
   * Splits on listSeparator into converted xpaths, dropping duplicates in first-seen order. Under
   * XMLTABLE a prefix before ':/' such as row: is kept as is and only the path after it is
   * converted; index > 0 means a path starting ':/' has no prefix.
   */
  private ArrayList<String> splitXPaths(String xpaths) {
    String[] splitXpaths = StringUtil.split(xpaths, true, listSeparator);
    ArrayList<String> result = new ArrayList<String>();
    for (String splitXpath : splitXpaths) {
      String xpath;
      if (StringUtil.defaultIfEmpty(this.connection.getProperty("XMLFormat"), "XML").toUpperCase().equals("XMLTABLE")) {
        int index = splitXpath.indexOf(":/");
        if (index > 0) {
          xpath = (splitXpath.substring(0, index + 1) + PathTableBase.toXPath(splitXpath.substring(index + 1), true));
        } else {
          xpath = PathTableBase.toXPath(splitXpath, true);
        }
      } else {
        xpath = PathTableBase.toXPath(splitXpath, true);
      }
      if (!result.contains(xpath)) {
        result.add(xpath);
      }
    }
    return result;
  }

  /**
   * Each branch calls this after its own outputs and just before pushItem.
   */
  private void setCommonOutputs() throws RSBException {
    context.setOutput("BaseCatalogName", catalogName);
    context.setOutput("BaseSchemaName", schemaName);
    context.setOutput("TableType", "TABLE");
    context.setOutput("IsInsertable", "false");
    context.setOutput("IsUpdateable", "false");
    context.setOutput("IsDeletable", "false");
  }
}
