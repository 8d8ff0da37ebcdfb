/*
 * Calls one or more URIs through the connection's HTTP transport and turns each JSON response into
 * output rows. exec reads the inputs and builds either a JsonStreamRow parser (JSONROWS) or a
 * JsonDataParser (JSON or LDJSON), with this object registered as the row handler. It then runs
 * processUri for each URI. onRow and onFinish both route into processOutput, which checks,
 * decorates and pushes the current output item. With pusherrorsinresultset, per-URI failures are
 * gathered into errorUris and errorMessages instead of being thrown. With pageidcolumns, the
 * parser's saved indexes are loaded from the state store and written back after a successful run.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class RestCallOperation extends JsonOperationBase implements RowHandler, AttributeHandler, RSBOperation {
   /**
    * Set at the start of exec; readUriInputs depends on it.
    */
   RSBContext context;
   boolean pushRowsNext = false;
   boolean pushErrorsInResultSet = false;
   /**
    * errorUris and errorMessages are parallel lists: entry i of one pairs with entry i of the
    * other.
    */
   ArrayList<String> errorUris = new ArrayList<String>();
   ArrayList<String> errorMessages = new ArrayList<String>();
   /**
    * Stays null unless currencyname inputs are given, which lets processOutput skip currency
    * normalization.
    */
   ArrayList<String> currencyNames;
   boolean includeResourceColumns = false;

   /**
    * URI being processed; written into the resource column when includeResourceColumns is on.
    */
   String currentUri = null;
   /**
    * Names and values are parallel arrays filled from paired inputs.
    */
   String[] reflectedElementNames = null;
   String[] reflectedElementValues = null;
   /**
    * Filled lazily on the first row that processOutput decorates.
    */
   int[] reflectedColumnIndexes = null;
   String[] pushResponseHeaders = null;
   String[] pushResponseCookies = null;
   HttpTransport connection;
   /**
    * May be preset through setUris; otherwise exec reads it from the uri inputs.
    */
   List<String> uris;
   /**
    * Counts every call to processOutput on this instance, including the one from onFinish; the
    * first call triggers the result-code check.
    */
   int rowCount = 0;

   @Override
   public String info() {
      return "";
   }

   @Override
   public void exec(final RSBContext context) throws RSBException {
      this.context = context;

      this.connection = ((ConnectionBase) context.getObject("connection")).getTransport();

      // URIs given through setUris take precedence; the uri inputs are read only when none were
      // set.
      if (this.uris == null) {
         uris = readUriInputs();
      }

      // With parsedata false, only the first URI is fetched, and no parser, error collection or
      // index saving is set up here. An empty URI list makes get(0) throw.
      if (!StringUtil.toBoolean(context.getInput("parsedata"), true)) {
         processUri(context, uris.get(0));
         return;
      }

      boolean pageIdColumns = StringUtil.toBoolean(context.getInput("pageidcolumns"), false);
      this.pushErrorsInResultSet = StringUtil.toBoolean(context.getInput("pusherrorsinresultset"), false);
      this.includeResourceColumns = StringUtil.toBoolean(context.getInput("includeresourcecolumns"), false);
      SavedIndexes savedIndexes = null;
      StateStore store = null;
      // The state store is consulted only when pageidcolumns is set. store stays null otherwise,
      // which also turns off saving indexes at the end.
      if (pageIdColumns) {
         store = (StateStore) context.getObject("statestore");
         savedIndexes = (SavedIndexes) store.get("jsonsavedindexes");
      }

      int headerCount = context.getInputCount("pushresponseheader");
      int cookieCount;
      String headerName;
      if (headerCount > 0) {
         this.pushResponseHeaders = new String[headerCount];

         // Header names are stored lowercased and used that way both in the output column name and
         // for lookup in the response headers.
         for (cookieCount = 0; cookieCount < headerCount; ++cookieCount) {
            headerName = context.getInput("pushresponseheader", cookieCount);
            headerName = headerName.toLowerCase();
            this.pushResponseHeaders[cookieCount] = headerName;
         }
      }

      cookieCount = context.getInputCount("pushresponsecookie");
      if (cookieCount > 0) {
         this.pushResponseCookies = new String[cookieCount];

         // Unlike header names, cookie names are kept exactly as given.
         for (int idx = 0; idx < cookieCount; ++idx) {
            headerName = context.getInput("pushresponsecookie", idx);
            this.pushResponseCookies[idx] = headerName;
         }
      }


      this.pushRowsNext = StringUtil.toBoolean(context.getInput("pushrowsnext"), false);
      String elementName = context.getInput("parenttablepath");
      // Any collectionmode other than PUSHEACHENTRY (matched case-insensitively) leaves DELIMITED
      // in place. The mode is only passed to the JsonDataParser path.
      int collectionMode = CollectionMode.DELIMITED;
      String setting = StringUtil.orDefault(context.getInput("collectionmode"), "DELIMITED");
      if (setting.toUpperCase().equals("PUSHEACHENTRY")) {
         collectionMode = CollectionMode.PUSH_EACH_ENTRY;
      }

      Hashtable<String, String> elementMap = new Hashtable<String, String>();
      // Paths and names are paired by position, so their counts must match.
      if (context.getInputCount("elementmappath") != context.getInputCount("elementmapname")) {
         throw ExceptionHelper.newException(new ErrorDetail("You must specify an elementmappath for each elementmapname, and vice versa."));
      } else {
         for (int idx = 0; idx < context.getInputItem().getAttrCount("elementmappath"); ++idx) {
            elementMap.put(context.getInput("elementmappath", idx), context.getInput("elementmapname", idx));
         }

         // The result-code, success-code and error-message inputs are added under fixed names.
         // processOutput looks for the resultcodexpath and errormsgxpath keys on the first output
         // item.
         if (!StringUtil.isEmpty(context.getInput("resultcodexpath"))) {
            elementMap.put(context.getInput("resultcodexpath"), "resultcodexpath");
         }

         if (!StringUtil.isEmpty(context.getInput("resultsuccesscode"))) {
            elementMap.put(context.getInput("resultsuccesscode"), "resultsuccesscode");
         }

         if (!StringUtil.isEmpty(context.getInput("errormsgxpath"))) {
            elementMap.put(context.getInput("errormsgxpath"), "errormsgxpath");
         }

         // Reflected names and values are also paired by position. Their values are written into
         // every output row.
         if (context.getInputCount("reflectedelementname") > 0) {
            int attrCount = context.getInputCount("reflectedelementname");
            if (attrCount != context.getInputCount("reflectedelementvalue")) {
               throw ExceptionHelper.newException(new ErrorDetail("You must specify an reflectedelementvalue for each reflectedelementname, and vice versa."));
            }

            attrCount = context.getInputItem().getAttrCount("reflectedelementname");
            this.reflectedElementNames = new String[attrCount];
            this.reflectedElementValues = new String[attrCount];

            for (int idx = 0; idx < attrCount; ++idx) {
               this.reflectedElementNames[idx] = context.getInput("reflectedelementname", idx);
               this.reflectedElementValues[idx] = context.getInput("reflectedelementvalue", idx);
            }
         }

         // The list is created only when at least one currencyname exists.
         for (int idx = 0; idx < context.getInputItem().getAttrCount("currencyname"); ++idx) {
            if (this.currencyNames == null) {
               this.currencyNames = new ArrayList<String>();
            }

            this.currencyNames.add(context.getInput("currencyname", idx));
         }

         // JSONFormat is matched case-insensitively and defaults to JSON. JSON gives 0, JSONROWS
         // gives 1, LDJSON gives 2, and any other value is rejected.
         byte format = 0;
         setting = StringUtil.orDefault(context.getInput("JSONFormat"), "JSON").toUpperCase();
         if (setting.equals("JSON")) {
            format = 0;
         } else if (setting.equals("JSONROWS")) {
            format = 1;
         } else {
            if (!setting.equals("LDJSON")) {
               throw ExceptionHelper.newException(new ErrorDetail(327683, "Invalid JSONFormat specified: " + setting));
            }

            format = 2;
         }

         // JSONROWS uses the row-oriented parser. The shared element map serves as its column name
         // map, and the rowcolumnmap pairs form its column map.
         if (format == 1) {
            this.rowsParser = new JsonStreamRow(context);
            this.rowsParser.setRowSink(this);
            this.rowsParser.setColumnNameMap((Hashtable) elementMap);
            this.rowsParser.setRowPath(context.getInput("columnspath"));
            this.rowsParser.setRepeatPath(context.getInput("columnnamepath"));
            this.rowsParser.setKeyPath(context.getInput("rowvaluepath"));
            this.rowsParser.setItemPath(context.getInput("rowspath"));
            this.rowsParser.setUseVectorColumns(false);
            this.rowsParser.setSortJsonObjects(StringUtil.parseBoolean(context.getInput("sortjsonobjects"), false));
            this.rowsParser.setQualifyColumns(StringUtil.orDefault(context.getInput("qualifycolumns"), "none"));
            this.rowsParser.setDropPrefixCount(StringUtil.toInt(context.getInput("dropprefixcount"), 0));
            this.rowsParser.setFlattenRowLimit(StringUtil.toInt(context.getInput("flattenrowlimit"), 0));
            Hashtable<String, String> rowColumnMap = new Hashtable<String, String>();
            if (context.getInputCount("rowcolumnmapname") != context.getInputCount("rowcolumnmapalias")) {
               throw ExceptionHelper.newException(new ErrorDetail("You must specify an rowcolumnmapname for each rowcolumnmapalias, and vice versa."));
            }

            for (int idx = 0; idx < context.getInputItem().getAttrCount("rowcolumnmapname"); ++idx) {
               rowColumnMap.put(context.getInput("rowcolumnmapname", idx), context.getInput("rowcolumnmapalias", idx));
            }

            this.rowsParser.setColumnMap((Hashtable) rowColumnMap);
            // setupParser comes after every setter, so it sees the full configuration.
            this.rowsParser.setupParser();
         } else {
            // JSON and LDJSON share this parser; LDJSON differs only by the setFormat call below.
            this.parser = new JsonDataParser(context);
            this.parser.setHandler(this);
            this.parser.setGetAllRepeatElementTags(StringUtil.toBoolean(context.getInput("getallrepeatelementtags"), false));
            this.parser.setCollectionMode(collectionMode);
            // Only the first character of pathdelimiter is used; the default is a dot.
            this.parser.setPathDelimiter(StringUtil.orDefault(context.getInput("pathdelimiter"), ".").charAt(0));
            this.parser.setAcceptContentType(StringUtil.orDefault(context.getInput("acceptcontenttype"), ""));
            this.parser.setValueDelimiter(StringUtil.orDefault(context.getInput("valuedelimiter"), ","));
            this.parser.setQualifyColumns(StringUtil.orDefault(context.getInput("qualifycolumns"), "none"));
            this.parser.setDropPrefixCount(StringUtil.toInt(context.getInput("dropprefixcount"), 0));
            this.parser.setFlattenRowLimit(StringUtil.toInt(context.getInput("flattenrowlimit"), 0));
            this.parser.setPushOuterValueRow(StringUtil.toBoolean(context.getInput("pushoutervaluerow"), false));
            this.parser.setPushRowsForNullRepeat(StringUtil.toBoolean(context.getInput("pushrowsfornullrepeat"), true));
            this.parser.setEscapeXPathCharacters(StringUtil.parseBoolean(context.getInput("escapexpathcharacters"), false));
            ((JsonDataParser) this.parser).setDataModel(StringUtil.orDefault(context.getInput("datamodel"), ""));
            ((JsonDataParser) this.parser).setUseVectorColumns(false);
            ((JsonDataParser) this.parser).setPushNestedRows(false);
            ((JsonDataParser) this.parser).setSortJsonObjects(StringUtil.parseBoolean(context.getInput("sortjsonobjects"), false));
            ((JsonDataParser) this.parser).setPreferInnermostRowAggregate(StringUtil.toBoolean(context.getInput("preferinnermostrowaggregate"), false));
            ((JsonDataParser) this.parser).setPushKeyColumn(StringUtil.toBoolean(context.getInput("pushkeycolumn"), true));
            ((JsonDataParser) this.parser).setKeyColumnName(StringUtil.orDefault(context.getInput("keycolumnname"), ""));
            ((JsonDataParser) this.parser).setKeyColumnTableDelimiter(StringUtil.orDefault(context.getInput("keycolumntabledelimiter"), ":"));
            ((JsonDataParser) this.parser).setParentTableName(StringUtil.orDefault(context.getInput("parenttablename"), ""));
            ((JsonDataParser) this.parser).setParentTablePath(elementName);
            if (format == 2) {
               this.parser.setFormat("LDJSON");
            }

            // Indexes saved by a previous run are handed to the parser only in pageidcolumns mode.
            if (savedIndexes != null) {
               ((JsonDataParser) this.parser).setSavedIndexes(savedIndexes.indexes);
            }

            if (!StringUtil.isEmpty(context.getInput("errormsgxpath"))) {
               ((JsonDataParser) this.parser).setHasErrorMessagePath(true);
            }

            Hashtable<String, String> repeatNameMap = new Hashtable<String, String>();
            if (context.getInputCount("repeatnameelementmappath") != context.getInputCount("repeatnameelementmapname")) {
               throw ExceptionHelper.newException(new ErrorDetail("You must specify an repeatnameelementmappath for each repeatnameelementmapname, and vice versa."));
            }

            for (int idx = 0; idx < context.getInputItem().getAttrCount("repeatnameelementmappath"); ++idx) {
               repeatNameMap.put(context.getInput("repeatnameelementmappath", idx), context.getInput("repeatnameelementmapname", idx));
            }

            // The parenttablepath, when present, is appended after any explicit repeatelement
            // entries.
            ArrayList<String> repeatElems = new ArrayList<String>();
            for (int idx = 0; idx < context.getInputItem().getAttrCount("repeatelement"); ++idx) {
               repeatElems.add(context.getInput("repeatelement", idx));
            }

            if (!StringUtil.isEmpty(elementName)) {
               repeatElems.add(elementName);
            }

            this.parser.setElementMap(elementMap);
            this.parser.setRepeatNameElementMap(repeatNameMap);
            this.parser.setRepeatElements(repeatElems);
         }

         // The error lists are cleared so they describe only this exec call.
         this.errorUris.clear();
         this.errorMessages.clear();

         int uriCount = uris.size();
         // More than one URI clears the inherited singleRequest flag.
         if (uriCount > 1) {
            this.singleRequest = false;
         }

         try {
            // URIs are processed in order. The data parser is reset before each URI, but the rows
            // parser is not reset here.
            for (int idx = 0; idx < uriCount; idx++) {
               try {
                  if (this.parser != null) {
                     this.parser.reset();
                  }

                  this.currentUri = uris.get(idx);
                  processUri(context, currentUri);
                  // With pusherrorsinresultset, an error left pending by processUri is recorded
                  // against this URI and cleared. Without the flag it stays pending and is thrown
                  // once the loop ends.
                  if (this.pushErrorsInResultSet && this.pendingError != null) {
                     this.errorUris.add(this.currentUri);
                     this.errorMessages.add(this.pendingError.getMessage());
                     this.pendingError = null;
                  }
               } catch (RSBException ex) {
                  // Without the flag, a thrown RSBException ends the loop at once. Cleanup still
                  // runs through the finally block.
                  if (!this.pushErrorsInResultSet) {
                     throw ex;
                  }

                  this.errorUris.add(this.currentUri);
                  this.errorMessages.add(ex.getMessage());
                  this.pendingError = null;
               }
            }
         } finally {
            cleanup();
         }

         // Saved indexes are written back only when no error is pending. store is non-null only
         // with pageidcolumns, and parser is null in JSONROWS mode, so nothing is saved in either
         // case.
         if (this.pendingError != null) {
            throw this.pendingError;
         } else {
            if (store != null && this.parser != null) {
               SavedIndexes newIdx = new SavedIndexes();
               newIdx.indexes = ((JsonDataParser) this.parser).getSavedIndexes();
               store.put("jsonsavedindexes", newIdx);
            }

         }
      }
   }


   @Override
   public void onFinish(RSBContext context) throws RSBException {
      processOutput(context);
   }

   @Override
   public void onStart(RSBContext context) throws RSBException {

   }

   @Override
   public void onRow(RSBContext context) throws RSBException {
      processOutput(context);
   }

   /**
    * Decorates the current output item and pushes it; each call adds one to rowCount.
    */
   private void processOutput(RSBContext context) throws RSBException {
      ++this.rowCount;
      RSBItem outputItem = context.getOutputItem();
      // Only the first item is checked. If it has resultcodexpath, that value must equal
      // resultsuccesscode ignoring case, or the errormsgxpath value is raised. If there is no
      // result code, the mere presence of errormsgxpath is raised as an error. Example: a code of
      // OK with a success code of ok passes.
      if (this.rowCount == 1) {
         if (outputItem.getKeyIndex().containsKey("resultcodexpath")) {

            if (!outputItem.getAttr("resultcodexpath", 0).toLowerCase().equals(context.getInput("resultsuccesscode").toLowerCase())) {

               throw ExceptionHelper.newException(new ErrorDetail(327685, outputItem.getAttr("errormsgxpath", 0)));
            }
         } else if (outputItem.getKeyIndex().containsKey("errormsgxpath")) {

            throw ExceptionHelper.newException(new ErrorDetail(327685, outputItem.getAttr("errormsgxpath", 0)));
         }
      }

      // rows@next carries the running count, for example 3 on the third item.
      if (this.pushRowsNext) {
         outputItem.setAttr("rows@next", StringUtil.valueOf(this.rowCount));
      }

      Hashtable<String, String> values;
      int index;
      // Each requested header becomes a header:<name> attribute. A header missing from the
      // response is looked up as null.
      if (this.pushResponseHeaders != null && this.response != null) {
         values = this.response.getHeaders();

         for (index = 0; index < this.pushResponseHeaders.length; ++index) {
            outputItem.setAttr("header:" + this.pushResponseHeaders[index], values.get(this.pushResponseHeaders[index]));
         }
      }

      // Each requested cookie becomes a cookie:<name> attribute, looked up by its name as given.
      if (this.pushResponseCookies != null && response != null) {
         values = this.response.getCookies();

         for (index = 0; index < this.pushResponseCookies.length; ++index) {
            outputItem.setAttr("cookie:" + this.pushResponseCookies[index], values.get(this.pushResponseCookies[index]));
         }
      }


      // Records which URI produced the row, under the resource URI column name in lower case.
      if (this.includeResourceColumns) {
         outputItem.setAttr(JsonTableOperation.resourceUriColumn.toLowerCase(), currentUri);
      }

      if (this.reflectedElementValues != null) {
         int idx;
         // On the first row that reaches this point, the reflected values are set by name and their
         // attribute indexes are cached. Later rows write through those cached indexes.
         if (reflectedColumnIndexes == null) {
            reflectedColumnIndexes = new int[reflectedElementValues.length];

            for (int pos = 0; pos < reflectedElementNames.length; ++pos) {
               outputItem.setAttr(reflectedElementNames[pos], reflectedElementValues[pos]);
               reflectedColumnIndexes[pos] = outputItem.getAttrIndex(FormatterNames.toKey(reflectedElementNames[pos]));
            }
         } else {
            reflectedElementNames = null;

            for (idx = 0; idx < reflectedElementValues.length; ++idx) {
               outputItem.setAttr(reflectedColumnIndexes[idx], reflectedElementValues[idx]);
            }
         }
      }

      // Only non-empty values of the listed columns are normalized; empty ones are left as they
      // are.
      if (this.currencyNames != null) {
         Iterator<String> names = this.currencyNames.iterator();

         while (names.hasNext()) {
            String columnName = names.next();
            String columnValue = outputItem.getAttr(columnName);
            if (!StringUtil.isEmpty(columnValue)) {
               outputItem.setAttr(columnName, StringUtil.normalizeCurrency(columnValue));
            }
         }
      }

      // Pushing is the final step, so every attribute above is already set on the item.
      context.pushItem();
   }

   /**
    * Returns the live list that exec fills, not a copy.
    */
   public ArrayList<String> getErrorUris() {
      return this.errorUris;
   }

   public ArrayList<String> getErrorMessages() {
      return this.errorMessages;
   }

   /**
    * Stored as given; exec uses it instead of reading the uri inputs.
    */
   public void setUris(ArrayList<String> value) {
      this.uris = value;
   }

   /**
    * Reads the uri inputs in order through this.context, so it works only after exec has set
    * context.
    */
   private List<String> readUriInputs() throws RSBException {
      List<String> result = new ArrayList<String>();
      int count = this.context.getInputCount("uri");

      for (int index = 0; index < count; ++index) {
         result.add(this.context.getInput("uri", index));
      }

      return result;
   }
}
