/*
 * Publishes table-metadata rows for JSON sources into the RSB context, one pushed item per table.
 * exec chooses between a legacy single-table path (pushTable) and discovery (discoverTables),
 * which tries each resolved URI in turn until pushTables succeeds. pushTables reads the connection
 * settings JSONFormat, DataModel, PathSeparator and TableName to emit one JSONROWS table, one
 * document table, or one table per repeated JSON path under the relational model. Each row is a
 * series of setOutput calls ended by pushItem, and every row marks the table as not insertable,
 * updateable or deletable. Paths are handled in slash form internally and emitted in $-prefixed
 * form through toJsonPath.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class JsonTableOperation3 extends RestOperationBase implements RSBOperation {
   /**
    * Set by resolveUris in discovery mode. When true, JSONROWS and document-model rows get
    * other:pusherrorsinresultset=TRUE; relational rows and TableName rows never carry it.
    */
   boolean pushErrors = false;
   /**
    * Both are filled in exec from the connection defaults before any push, and copied into every
    * row's BaseCatalogName and BaseSchemaName.
    */
   String catalogName;
   String schemaName;

   @Override
   public String info() {
      return "";
   }

   @Override
   public void exec(RSBContext context) throws RSBException {
      this.initialize(context);
      this.catalogName = this.connection.getDefaultCatalog();
      this.schemaName = this.connection.getDefaultSchema();
      // When the context is not configured, exec returns without pushing any row.
      if (!ConfigParser.isConfigured(this.context)) {
         return;
      }

      String tableName;
      // The setting defaults to false. In legacy mode only the first file listed under the first
      // URI attribute is used, or null when the listing returns null.
      if (StringUtil.getBoolean(this.outputItem.getAttr("BackwardsCompatibilityMode"), false)) {
         String[] list = ItemHelper.listFiles(this.outputItem.getAttr("URI", 0), this.context, this.outputItem, true);
         tableName = list != null ? list[0] : null;
         this.pushTable(context, tableName);
      } else {
         // The result becomes pushErrors, and discoverTables then walks this.uris.
         this.pushErrors = this.resolveUris(this.context, this.outputItem);
         this.discoverTables(context);
      }
   }

   public void pushTable(RSBContext context, String fileName) throws RSBException {
      // The TableName setting takes priority. Otherwise a row named JSONData is pushed only when a
      // uri attribute exists. If neither holds, nothing is pushed. fileName goes to other:uri
      // unchanged and may be null.
      if (!StringUtil.isNullOrEmpty(this.connection.getSetting("TableName"))) {
         this.context.setOutput("BaseCatalogName", this.catalogName);
         this.context.setOutput("BaseSchemaName", this.schemaName);
         this.context.setOutput("tablename", this.connection.getSetting("TableName"));
         this.context.setOutput("TableType", "TABLE");
         this.context.setOutput("other:uri", fileName);
         this.context.setOutput("IsInsertable", "false");
         this.context.setOutput("IsUpdateable", "false");
         this.context.setOutput("IsDeletable", "false");
         this.context.pushItem();
      } else if (!StringUtil.isNullOrEmpty(this.outputItem.getAttr("uri"))) {
         this.context.setOutput("BaseCatalogName", this.catalogName);
         this.context.setOutput("BaseSchemaName", this.schemaName);
         this.context.setOutput("tablename", "JSONData");
         this.context.setOutput("TableType", "TABLE");
         this.context.setOutput("other:uri", fileName);
         this.context.setOutput("IsInsertable", "false");
         this.context.setOutput("IsUpdateable", "false");
         this.context.setOutput("IsDeletable", "false");
         this.context.pushItem();
      }
   }

   public void discoverTables(RSBContext context) throws RSBException {
      // An explicit metadatadiscoveryuri skips the URI loop entirely (see below).
      if (StringUtil.isNullOrEmpty(this.outputItem.getAttr("metadatadiscoveryuri"))) {
         HttpTransport httpRequest = ConfigParser.getLogger(this.context);
         Exception ex = null;

         // URIs are tried in order, and the first one whose pushTables completes ends the method,
         // so later URIs are never tried. Each failure overwrites ex, which means only the last
         // error is reported.
         for (String uri : this.uris) {
            this.outputItem.setAttr("uri", uri);

            try {
               this.pushTables(context);
               return;
            } catch (Exception e) {
               ex = e;
               // The logger may be null; failures are still recorded in ex so the final exception
               // is thrown either way.
               if (httpRequest != null) {
                  httpRequest.log(3, LogCategory.ROOT.child("JSONValidation"), uri + " is not a valid JSON resource.");
                  httpRequest.log(3, LogCategory.ROOT.child("JSONValidation"), e);
               }
            }
         }

         // A non-null ex means at least one URI was tried and all failed, and its text is added to
         // the message. Reaching the final throw means this.uris was empty. Both errors are
         // non-retryable.
         if (ex != null) {
            throw ExceptionHelper.wrapException(ex, new ErrorDetail(ErrorCategory.METADATA, "Unable to find any valid JSON resource for supplied URI: " + StringUtil.toStringSafe(ex))).setRetryable(false);
         }

         throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "Unable to find any valid JSON resource for supplied URI.")).setRetryable(false);
      }

      // The discovery URI replaces the uri attribute, with no fallback loop, so any exception from
      // pushTables propagates unwrapped.
      this.outputItem.setAttr("uri", this.outputItem.getAttr("metadatadiscoveryuri"));
      this.pushTables(context);
   }

   public void pushTables(RSBContext context) throws RSBException {
      boolean jsonRows = false;
      int tableRef = 0;
      // The root name is used for the JSONROWS table, for the "/json" path, and whenever no better
      // name can be derived from a path.
      String rootTableName = this.getRootTableName(this.outputItem, null);
      String jsonFormat = StringUtil.defaultIfEmpty(this.connection.getSetting("JSONFormat"), "JSON").toUpperCase();
      if (jsonFormat.equals("JSONROWS")) {
         jsonRows = true;
      }

      if (jsonRows) {
         // The check runs before any output is set, so a missing JSONPath pushes nothing.
         if (StringUtil.isNullOrEmpty(this.outputItem.getAttr("JSONPath"))) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, 327683, "A JSONPath value must be specified when using the " + this.connection.getSetting("JSONFormat").toUpperCase() + " JSONFormat."));
         }

         this.context.setOutput("BaseCatalogName", this.catalogName);
         this.context.setOutput("BaseSchemaName", this.schemaName);
         // Each token is classified by prefix, and each substring length equals its prefix length
         // (7 for "column:", 11 for "columnname:", 4 for "row:", 9 for "rowvalue:"). An unprefixed
         // token sets rowspath. A later token overwrites an earlier one for the same key, so
         // "row:/a;/b" leaves rowspath as the $-form of "/b".
         ArrayList<String> jsonPaths = this.splitJsonPaths(this.outputItem.getAttr("jsonpath"));
         Iterator iterator = jsonPaths.iterator();

         // The outer loop always ends at its break, so its body runs exactly once and pushes a
         // single row.
         while(true) {
            while(iterator.hasNext()) {
               String token = (String)iterator.next();
               if (token.startsWith("column:")) {
                  this.context.setOutput("columnspath", this.toJsonPath(token.substring(7)));
               } else if (token.startsWith("columnname:")) {
                  this.context.setOutput("columnnamepath", this.toJsonPath(token.substring(11)));
               } else if (token.startsWith("row:")) {
                  this.context.setOutput("rowspath", this.toJsonPath(token.substring(4)));
               } else if (token.startsWith("rowvalue:")) {
                  this.context.setOutput("rowvaluepath", this.toJsonPath(token.substring(9)));
               } else {
                  this.context.setOutput("rowspath", this.toJsonPath(token));
               }
            }

            this.context.setOutput("jsonformat", this.connection.getSetting("JSONFormat").toUpperCase());
            this.context.setOutput("tablename", rootTableName);
            this.context.setOutput("TableType", "TABLE");
            if (this.pushErrors) {
               this.context.setOutput("other:pusherrorsinresultset", "TRUE");
            }

            this.context.setOutput("IsInsertable", "false");
            this.context.setOutput("IsUpdateable", "false");
            this.context.setOutput("IsDeletable", "false");
            this.context.pushItem();
            break;
         }
      } else {
         Iterator iterator;
         String token;
         // tableRef stays 0, so only the first uri value is considered. With no uri, nothing is
         // pushed.
         if (StringUtil.isNullOrEmpty(this.outputItem.getAttr("uri", tableRef))) {
            return;
         }

         String uri = this.outputItem.getAttr("uri", tableRef);
         boolean relationalModel = StringUtil.defaultIfEmpty(this.connection.getSetting("DataModel"), "DOCUMENT").toUpperCase().equals("RELATIONAL");
         String tableNameSeparator = StringUtil.defaultIfEmpty(this.connection.getSetting("PathSeparator"), "_");
         StringBuilder jsonPaths = new StringBuilder();
         FeedQuery1 fq = new FeedQuery1();
         ArrayList<String> jsonPathsList;
         // Without a jsonpath attribute, the repeated elements reported by the feed become the
         // paths. jsonPathsList keeps them raw in slash form without removing duplicates, and
         // jsonPaths holds the ';'-joined $-form.
         if (StringUtil.isNullOrEmpty(this.outputItem.getAttr("jsonpath"))) {
            jsonPathsList = new ArrayList();
            RSBItem[] rows = this.context.getFeed(fq, this.outputItem, null);

            for(int i = 0; i < rows.length; ++i) {
               String repeatElement = rows[i].getAttr("repeatelement");
               jsonPathsList.add(repeatElement);
               if (jsonPaths.length() > 0) {
                  jsonPaths.append(";");
               }

               jsonPaths.append(this.toJsonPath(repeatElement));
            }
         } else {
            // With a jsonpath attribute, the feed query still runs through call, but its rows go
            // to an EmptyCallback. The paths come from the attribute, deduplicated by
            // splitJsonPaths.
            EmptyCallback cb = new EmptyCallback();
            this.context.call(fq, this.outputItem, cb);
            jsonPathsList = this.splitJsonPaths(this.outputItem.getAttr("jsonpath"));
            iterator = jsonPathsList.iterator();

            while(iterator.hasNext()) {
               token = (String)iterator.next();
               if (jsonPaths.length() > 0) {
                  jsonPaths.append(";");
               }

               jsonPaths.append(this.toJsonPath(token));
            }
         }

         // The raw DataModel setting is passed here, and it may be null when unset. The call runs
         // before any row is pushed.
         this.checkNestedPathList(jsonPathsList, this.connection.getSetting("DataModel"));
         String tableToPush = this.connection.getSetting("TableName");
         // Under the document model, a TableName setting yields one row carrying every path. The
         // relational model ignores TableName.
         if (!relationalModel && !StringUtil.isNullOrEmpty(tableToPush)) {
            this.context.setOutput("BaseCatalogName", this.catalogName);
            this.context.setOutput("BaseSchemaName", this.schemaName);
            this.context.setOutput("tablename", tableToPush);
            this.context.setOutput("TableType", "TABLE");
            this.context.setOutput("other:metadatadiscoveryuri", uri);
            if (jsonPaths.length() > 0) {
               this.context.setOutput("other:jsonpath", jsonPaths.toString());
            }

            this.context.setOutput("IsInsertable", "false");
            this.context.setOutput("IsUpdateable", "false");
            this.context.setOutput("IsDeletable", "false");
            this.context.pushItem();
            return;
         }

         if (relationalModel) {
            Hashtable<String, String> tables = new Hashtable();
            Hashtable<String, String> paths = new Hashtable();

            // Give every repeated path a unique table name, prefixing parent segments when names collide.
            int tableEntry;
            for(tableEntry = 0; tableEntry < jsonPathsList.size(); ++tableEntry) {
               String path = (String)jsonPathsList.get(tableEntry);
               // i indexes the last segment. Dots in the leaf name are replaced by the separator
               // so they cannot clash with path syntax in the emitted name.
               ArrayList<String> segments = this.splitPath(path, StringUtil.toBoolean(this.outputItem.getAttr("escapexpathcharacters"), false), true);
               int i = segments.size() - 1;
               String tableName = StringUtil.replaceChars((String)segments.get(i), ".", tableNameSeparator);
               boolean isChildArray = false;
               boolean isParentOfChild = false;
               String iname;
               // A trailing child marker names the table after the segment before it, and
               // isChildArray records that case for the _child suffix below.
               if (tableName.equals(RestSupport.CHILD_MARKER)) {
                  --i;
                  tableName = (String)segments.get(i);
                  isChildArray = true;
               }

               // At the first segment there is no parent left to prefix, so the smallest free
               // numeric suffix from 2 upward is appended instead. For example, a second "items"
               // becomes items2.
               if (i == 0 && paths.containsKey(tableName)) {
                  int j;
                  for(j = 2; paths.containsKey(tableName + j); ++j) {
                  }

                  tableName = tableName + j;
               }

               // The "/json" root path always takes the root table name, whatever its leaf segment
               // is.
               if (path.equals("/json")) {
                  tableName = rootTableName;
               }

               String existingName;
               // The loop resolves name collisions. With the default "_" separator and the paths
               // /json/a/items then /json/b/items, the second path finds "items" taken by
               // /json/a/items. The existing entry is renamed a_items, the current name becomes
               // b_items, and the loop stops because b_items is free.
               while(tables.containsKey(tableName) && i > 0) {
                  // A name that has collided stays in tables, so a third path ending in "items" is
                  // also qualified, even though no entry remains under that bare name.
                  tables.put(tableName, "");
                  if (paths.containsKey(tableName)) {
                     iname = (String)paths.get(tableName);
                     // The same path seen again keeps its current name and is not renamed.
                     if (iname.equals(path)) {
                        break;
                     }

                     ArrayList<String> iNames = this.splitPath(iname, StringUtil.toBoolean(this.outputItem.getAttr("escapexpathcharacters"), false), true);
                     int k = iNames.size() - 1;
                     existingName = iname.equals("/json") ? tableName : (String)iNames.get(k);
                     if (existingName.equals(RestSupport.CHILD_MARKER)) {
                        --k;
                        if (k > 0) {
                           existingName = (String)iNames.get(k);
                        }

                        isParentOfChild = true;
                     }

                     // Parent segments are prepended to the existing entry until its name is
                     // longer than the current candidate or only index 0 remains. A child-marker
                     // segment is joined with "_child_" rather than the separator.
                     while(existingName.length() <= tableName.length()) {
                        if (k > 0) {
                           --k;
                           if (k != 0) {
                              if (((String)iNames.get(k)).equals(RestSupport.CHILD_MARKER)) {
                                 existingName = (String)iNames.get(k) + "_child_" + existingName;
                              } else {
                                 existingName = (String)iNames.get(k) + tableNameSeparator + existingName;
                              }
                              continue;
                           }
                        }
                        break;
                     }

                     // The renamed entry came from a child-marker path. If its new name is already
                     // taken and the current path is not a child array, "_child" keeps the two
                     // apart.
                     if (!isChildArray && isParentOfChild && paths.containsKey(existingName)) {
                        existingName = existingName + "_child";
                     }

                     // The existing table moves to its longer name, which frees the short name for
                     // further qualification of the current path.
                     paths.remove(tableName);
                     paths.put(existingName, iname);
                     tables.put(existingName, "");
                  }

                  // The current candidate gains its own parent segment, and the while condition
                  // checks it again.
                  --i;
                  if (i > 0) {
                     tableName = (String)segments.get(i) + tableNameSeparator + tableName;
                  }
               }

               // A child array whose name matches an existing table gets "_child" appended, such
               // as items_child.
               if (isChildArray && paths.containsKey(tableName)) {
                  tableName = tableName + "_child";
               }

               // If the name is still taken once the segments run out, a numeric suffix from 2
               // upward settles it.
               if (i == 0 && paths.containsKey(tableName)) {
                  int k = 2;
                  while(paths.containsKey(tableName + k)) {
                     ++k;
                  }

                  tableName = tableName + k;
               }

               tables.put(tableName, "");
               paths.put(tableName, path);
            }

            tables.clear();
            // allPaths inverts paths (path to table name), so a parent path found below can be
            // mapped back to the table that owns it.
            Hashtable<String, String> allPaths = new Hashtable();
            Enumeration pathsEnum = paths.keys();

            while(pathsEnum.hasMoreElements()) {
               String iname = (String)pathsEnum.nextElement();
               allPaths.put(paths.get(iname), iname);
            }

            // Rows are emitted in Hashtable key order, not in the order the paths were given.
            Enumeration pathsEnum2 = paths.keys();

            while(pathsEnum2.hasMoreElements()) {
               String iname = (String)pathsEnum2.nextElement();
               String path = (String)paths.get(iname);
               // Prefixed parent segments can still contain dots, so the replacement is applied
               // again to the full name.
               String parentName = StringUtil.replaceChars(iname, ".", tableNameSeparator);
               this.context.setOutput("BaseCatalogName", this.catalogName);
               this.context.setOutput("BaseSchemaName", this.schemaName);
               this.context.setOutput("tablename", parentName);
               this.context.setOutput("TableType", "TABLE");
               this.context.setOutput("other:metadatadiscoveryuri", uri);
               this.context.setOutput("other:jsonpath", this.toJsonPath(path));
               StringBuilder excludePaths = new StringBuilder();
               String parentPath = "";
               iterator = jsonPathsList.iterator();

               // Any other path that begins with this one as a plain string is excluded from this
               // table. Among paths that this one begins with (followed by "/"), the longest
               // becomes the parent. For /json/a with /json and /json/a/items also present, the
               // exclusion is /json/a/items and the parent is /json.
               while(iterator.hasNext()) {
                  token = (String)iterator.next();
                  if (!token.equals(path)) {
                     if (token.startsWith(path)) {
                        if (excludePaths.length() > 0) {
                           excludePaths.append(";");
                        }

                        excludePaths.append(token);
                     } else if (path.startsWith(token + "/")) {
                        if (token.length() > parentPath.length()) {
                           parentPath = token;
                        }
                     }
                  }
               }

               // Exclusions stay in raw slash form, joined by ';'. The value is an empty string
               // when nothing nests under this path.
               this.context.setOutput("other:excludepaths", excludePaths.toString());
               // The parent table name is set only when the parent path is itself a table.
               // parenttablepath is "" when there is no parent, because toJsonPath returns "" for
               // empty input.
               if (allPaths.containsKey(parentPath)) {
                  this.context.setOutput("other:parenttablename", (String)allPaths.get(parentPath));
               }

               this.context.setOutput("other:parenttablepath", this.toJsonPath(parentPath));
               this.context.setOutput("IsInsertable", "false");
               this.context.setOutput("IsUpdateable", "false");
               this.context.setOutput("IsDeletable", "false");
               this.context.pushItem();
            }
         } else {
            // The first path is kept and replaced by any later path that is a string prefix of it.
            // For example, [/json/a/b, /json/a] yields /json/a.
            String shortestPath = "";
            iterator = jsonPathsList.iterator();

            while(iterator.hasNext()) {
               token = (String)iterator.next();
               if (shortestPath.length() == 0) {
                  shortestPath = token;
               } else if (shortestPath.startsWith(token)) {
                  shortestPath = token;
               }
            }

            String tableName = rootTableName;
            if (!StringUtil.isNullOrEmpty(shortestPath)) {
               // 47 is the character '/', so the table name is the text after the last slash.
               int i = shortestPath.lastIndexOf(47);
               tableName = shortestPath.substring(i + 1);
               if (tableName.equals(RestSupport.CHILD_MARKER)) {
                  // For a trailing child marker, the segment before it names the table. For
                  // /json/items/<marker>, the parent /json/items has its last slash at 5, which
                  // gives items. A parent of /json has its slash at 0, which falls back to the
                  // root name.
                  String parentPath = shortestPath.substring(0, i);
                  i = parentPath.lastIndexOf(47);
                  if (i > 0) {
                     tableName = parentPath.substring(i + 1);
                  } else {
                     tableName = rootTableName;
                  }
               } else if (shortestPath.equals("/json")) {
                  tableName = rootTableName;
               }
            }

            this.context.setOutput("BaseCatalogName", this.catalogName);
            this.context.setOutput("BaseSchemaName", this.schemaName);
            this.context.setOutput("tablename", StringUtil.replaceChars(tableName, ".", tableNameSeparator));
            this.context.setOutput("TableType", "TABLE");
            this.context.setOutput("other:metadatadiscoveryuri", uri);
            if (this.pushErrors) {
               this.context.setOutput("other:pusherrorsinresultset", "TRUE");
            }

            if (jsonPaths.length() > 0) {
               this.context.setOutput("other:jsonpath", jsonPaths.toString());
            }

            this.context.setOutput("IsInsertable", "false");
            this.context.setOutput("IsUpdateable", "false");
            this.context.setOutput("IsDeletable", "false");
            this.context.pushItem();
         }
      }

   }

   /**
    * Splits on ';' with trimming and converts each piece through RestSupport.toUrlPath. Duplicates
    * are dropped while first-seen order is kept.
    */
   private ArrayList<String> splitJsonPaths(String jsonPath) {
      String[] paths = StringUtil.split(jsonPath, true, ";");
      ArrayList<String> jsonPaths = new ArrayList();
      int count = paths.length;

      for(int index = 0; index < count; ++index) {
         String path = paths[index];
         String jPath;
         if (StringUtil.defaultIfEmpty(this.connection.getSetting("JSONFormat"), "JSON").toUpperCase().equals("JSONROWS")) {
            // In JSONROWS mode, a non-empty prefix ending in ':' before '$' or '/' is kept
            // verbatim, and only the text after the colon is converted. For "row:$.data", "row:"
            // stays and "$.data" goes through toUrlPath. The indexOf check for ':$' runs first.
            if (path.indexOf(":$") > 0) {
               jPath = path.substring(0, path.indexOf(":$") + 1) + RestSupport.toUrlPath(path.substring(path.indexOf(":$") + 1));
            } else if (path.indexOf(":/") > 0) {
               jPath = path.substring(0, path.indexOf(":/") + 1) + RestSupport.toUrlPath(path.substring(path.indexOf(":/") + 1));
            } else {
               jPath = RestSupport.toUrlPath(path);
            }
         } else {
            jPath = RestSupport.toUrlPath(path);
         }

         if (!jsonPaths.contains(jPath)) {
            jsonPaths.add(jPath);
         }
      }

      return jsonPaths;
   }

   /**
    * With escaping on, the path is split on unescaped separators using backslash escapes and each
    * piece is unescaped; trim applies only to the plain "/" split.
    */
   private ArrayList<String> splitPath(String jsonPath, boolean escapeExpath, boolean trim) {
      ArrayList paths;
      Iterator iterator;
      String arrayElement;
      if (escapeExpath) {
         paths = new ArrayList();
         iterator = JsonOperationBase.splitEscaped(jsonPath, false, '\\').iterator();

         while(iterator.hasNext()) {
            arrayElement = (String)iterator.next();
            paths.add(JsonOperationBase.unescapeText(arrayElement));
         }

         return paths;
      } else {
         paths = StringUtil.toList(StringUtil.split(jsonPath, trim, "/"));
         return paths;
      }
   }

   /**
    * Builds "$" followed by ".element" for each piece. A piece containing a dot is wrapped in
    * brackets, so the pieces json and a.b give "$.json.[a.b]".
    */
   private String toJsonPath(String jsonPath) throws RSBException {
      if (StringUtil.isNullOrEmpty(jsonPath)) {
         return "";
      } else {
         StringBuilder pathBuilder = new StringBuilder();
         pathBuilder.append("$");
         ArrayList<String> jpathArray = JsonOperationBase.splitEscaped(jsonPath, true, '\\');
         // A non-empty path that splits into no elements yields "$.".
         if (jpathArray.size() == 0) {
            pathBuilder.append(".");
         } else {
            for(int i = 0; i < jpathArray.size(); ++i) {
               pathBuilder.append(".");
               String element = (String)jpathArray.get(i);
               if (element.indexOf(".") >= 0) {
                  // Unescaping happens only for bracketed elements, and only when the
                  // escapexpathcharacters attribute is true.
                  if (StringUtil.toBoolean(this.outputItem.getAttr("escapexpathcharacters"), false)) {
                     element = JsonOperationBase.unescapeText(element);
                  }

                  pathBuilder.append("[").append(element).append("]");
               } else {
                  pathBuilder.append(element);
               }
            }
         }

         return pathBuilder.toString();
      }
   }
}
