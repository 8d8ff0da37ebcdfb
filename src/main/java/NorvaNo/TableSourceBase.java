/*
 * Base for sources that read files behind a URI. setupContext, called by initialize, must run
 * first. It stores the connection, query and parameters from the context, clones the input item
 * and applies the configuration to it, then reads PageSize, Charset and FMT. It may also replace
 * the URI with the other:uri property of the table's metadata. resolveUris expands the URIs named
 * by _ResourceURI in the WHERE clause, or the item's URI, into a deduplicated list of file paths.
 * logError and dropErrorTable manage an ErrorInfo table, and findTable looks up metadata, clearing
 * the schema cache once on a not-found error.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class TableSourceBase {

	protected RSBContext context = null;
	protected RSBItem item = null;
	protected Connection2 connection = null;
	protected SqlStatement query;
	protected Parameters parameters;
	protected String uri;

	// reader of the uri currently being listed
	protected Result2 resultReader;
	
	/**
	 * Default page size, replaced in setupContext by the PageSize attribute when it parses; for
	 * example, "200" gives 200 and a missing attribute keeps 5000.
	 */
	protected int pageSize = 5000;
  protected String charset;
  protected String delimiter;
	
	protected String[] resolveUris() throws RSBException {
    ArrayList mergedUris = new ArrayList();

    // uris given by _ResourceURI in the where clause
    ArrayList where_uris = new ArrayList();
    // The WHERE clause is examined only when the query, its select and its where are all present.
    if((query != null)&&(query.getSelect() != null)&&(query.getSelect().getWhere() != null)) {
      ConfigParser.collectAttributeValues(query.getSelect().getWhere(), where_uris, "_ResourceURI");

      // When collectAttributeValues finds nothing, a single attribute lookup is tried before
      // falling back to the configured URI.
      if (where_uris.isEmpty()) {
        String single_uri = ConfigParser.getAttributeValue((AbstractQueryNode) query.getSelect().getWhere(), "_ResourceURI");
        if (!StringUtil.isNullOrEmpty(single_uri)) where_uris.add(single_uri);
      }
    }

    // otherwise the configured uri is used
    if (where_uris.isEmpty()) where_uris.add(item.getAttr("URI"));
    
    // list each uri: an uri without entries is kept as it is,
    // otherwise its entries that are files and not archives are added
    for(String one_uri : (ArrayList<String>)where_uris) {
      // The item's URI is overwritten for each URI because QueryExecutor2 is built from this item;
      // after the loop, the item holds the last URI while the uri field is unchanged.
      item.setAttr("URI", one_uri);
      String baseUrl = ItemHelper.getRoot(one_uri);

      QueryExecutor2 qe = new QueryExecutor2(this.context, this.item);
      // resultReader points at the current URI's reader, which the finally block closes after
      // every listing.
      this.resultReader = qe.execute();

      ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
      try {
        entries = this.resultReader.listChildren(new FileEntry(qe.getDriverType(), qe.getCdataPath()));
      } catch (Exception e) {
        if (connection.getLogger() != null) {
          connection.getLogger().log(
              3, LogCategory.GENERAL, e);
        }
      } finally {
        this.resultReader.close();
      }

      if(entries.isEmpty()) {
        mergedUris.add(one_uri);
      } else {
        for(FileEntry occur : entries) {
          String name = occur.getName();
          
          boolean is_archive = false;
          // The suffix test is case-sensitive; for example, entries a.csv (a file), b.zip and
          // folder c add only baseUrl plus a.csv's path, and x.ZIP would be added.
          if((name.endsWith(".tar.gz")) || (name.endsWith(".tar")) || (name.endsWith(".zip"))) is_archive = true;
          
          //if the entry is a file and is NOT an archive_format
          if ((occur.isFile()) && (!is_archive)) {
            mergedUris.add(baseUrl + occur.getPath());
          }
        }
      }
    }
    
		// unique drops repeats, such as the same file reached through two URIs.
		String[] out1 = StringUtil.unique((String[])mergedUris.toArray(new String[0]));
		return out1;
	}
	
	protected void initialize(RSBContext ctx) throws RSBException {
		// Passing true turns on the table-metadata URI lookup unless the item's
		// GetUriFromTableInfo attribute says otherwise.
		setupContext(ctx, true);
	}
	
  protected void setupContext(RSBContext ctx, boolean getUriNameFromTableInfo)
      throws RSBException {

    this.context = ctx;

    this.connection = (Connection2) context.getObject("connection");
    this.query = (SqlStatement) context.getObject("query");

    parameters = (Parameters) context.getObject("parameters");

    // Make a clone of the input item so we don't modify the original source.
    item = context.createItem();
    StringUtil.copyItem(context.getInputItem(), item, false);

    // This runs before the attribute reads below, so whatever it sets on the item is seen by them.
    ItemPropertyMerger.applyConfig(context, connection, item);
    
    pageSize = StringUtil.toIntOr(item.getAttr("PageSize"), pageSize);

    // Charset can be retrieved from the 'Charset' input property.
    this.charset = StringUtil.defaultIfEmpty(item.getAttr("Charset"), "utf-8");

    // For text files, delimiter is retrieved from FMT.
    this.delimiter = StringUtil.defaultIfEmpty(item.getAttr("FMT"), ",");
    
    // table name from the item, else from the query
    String tableName = item.getAttr("TableName");
    // A TableName attribute on the item wins, and the query's select table is only the fallback.
    if (StringUtil.isNullOrEmpty(tableName) && (this.query != null)
        && (this.query.getSelect() != null)) {
      tableName = this.query.getSelect().getTableName();
    }
  
    boolean useTableUri = StringUtil.toBooleanOr(item.getAttr("GetUriFromTableInfo"), getUriNameFromTableInfo);
    // The metadata lookup is skipped when an ITERATOR setting exists, when the table name is
    // empty, or when useTableUri is false.
    boolean iterative = (ConfigParser.getSettings(ctx).getSetting("ITERATOR") != null);
    if  (!StringUtil.isNullOrEmpty(tableName) && useTableUri && !iterative) {
      boolean skipGetTable = false;
      // CREATE statements skip the metadata lookup entirely.
      if (query != null && query.getType() == StatementType.CREATE) {
        skipGetTable = true;
      } else {
        skipGetTable = false;
      }
      if (!skipGetTable) {
        // findTable can return null, for a missing table that the query may create or when the
        // cache reset is disabled, so both uses below check for null.
        ResultTable tempTable = findTable(ctx, this.connection, this.query, tableName);
  
        // if the table has an uri, use that path
        String internalBundleUri = tempTable != null ? tempTable.getProperty("other:uri") : null;
        if (!StringUtil.isNullOrEmpty(internalBundleUri)) {
          item.setAttr("URI", internalBundleUri);
        }
  
        // expose the table's properties to the context
        if (tempTable != null) {
          Hashtable crawlProps = new Hashtable();
          for (String tmpProp : tempTable.getPropertyNames()) {
            crawlProps.put(tmpProp, tempTable.getProperty(tmpProp));
          }
          ctx.setObject("StorageExtraInfo", crawlProps);
        }
      } //end of skipGetTable
    }

    // Read after the possible replacement, so uri reflects the table's stored URI when there is
    // one.
    uri = item.getAttr("URI");
  }
	public void dropErrorTable() throws RSBException {
		// Drops the ErrorInfo table through the connection's table store, rethrowing any failure
		// as an RSBException.
		String tableName = "ErrorInfo";
		
		try {
			TableStore ddl = connection.getTableStore();
			
			ddl.dropTable(tableName);
		} catch (Exception se) {
			throw ExceptionHelper.asRsbExceptionDefault(se);
		}

	}
	
	public void logError(String uri, String errorDesc) throws RSBException {
		String tableName = "ErrorInfo";
		
		try {
			TableStore ddl = connection.getTableStore();

			// The two-column table is created on first use; after that, each call only inserts one
			// row.
			if (!ddl.tableExists(tableName)) {
				Column[] cols = new Column[2];
				cols[0] = new Column("URI", 12, 2000);
				cols[1] = new Column("Description", 12, 2000);
				ddl.createTable(tableName, cols);
			}

			// The row's attribute names match the column names URI and Description.
			RSBItem errRow = context.createItem();
			errRow.setAttr("URI", uri);
			errRow.setAttr("Description", errorDesc);
			ddl.insertRow(tableName, errRow);
			
		} catch (Exception se) {
			throw ExceptionHelper.asRsbExceptionDefault(se);
		}

	}
	
	/**
	 * A loaded schema forces FixedLength; otherwise the settings' own format is used, and null
	 * settings fall back to parsing the FMT attribute.
	 */
	protected String getFormat(TextSourceSettings settings) throws RSBException {
		String format = null;
		if (settings != null) {
			if (settings.schemaLoaded) {
				format = "FixedLength";
			} else {
				format = settings.format;
			}
		} else {
			format = TextSourceSettings.parseFormat(item.getAttr("FMT"));
		}		
		return format;
	}
	
	protected String getFormatString() throws RSBException {
		// The cast passes a typed null, so the format always comes from FMT.
		return getFormat((TextSourceSettings) null);
	}
	
  private static boolean isTableNotFound(RSBException e, String tableName) {
    // Not-found is detected by searching the error's description for the not-found message built
    // with this table name.
    String errMessage = ExceptionHelper.format("A table could not be found that matches {0}.", tableName);
    boolean tableNotFound = StringUtil.contains(StringUtil.describe(e), errMessage, true);
    return tableNotFound;
  }

  /**
   * True only for an INSERT, or for a procedure named CreateSchema in any case; a RuntimeException
   * while reading the procedure gives false.
   */
  private static boolean canCreateTable(SqlStatement query) {
    if (query == null) {
      return false;
    }

    if (query.getType() == StatementType.INSERT) {
      return true;
    }

    if (query.isProcedure()) {
      try {
        TableRef parsedOptions = query.getProcedure();
        
        if (parsedOptions != null && "CreateSchema".equalsIgnoreCase(parsedOptions.getName())) {
          return true;
        }
      } catch (RuntimeException rsbe) {
        return false;
      }
    }

    return false;
  }

	  private static ResultTable findTable(RSBContext ctx, Connection2 conn, SqlStatement query, String tableName) throws RSBException{
	    ResultTable internalBundleTable = null;
      
      // Schema and catalog inputs fall back to the connection's defaults when empty.
      String schema = StringUtil.defaultIfEmpty(ctx.getInput("SchemaName"), conn.getDefaultSchema());
      String catalog = StringUtil.defaultIfEmpty(ctx.getInput("CatalogName"), conn.getDefaultCatalog());
      
      try {
        internalBundleTable = ConfigParser.readTableMetadata(conn, catalog, schema, tableName, true, true);
      } catch(RSBException e1) {
        // table not found: reset the metadata cache once and look again
        if (isTableNotFound(e1, tableName)) {
          ForwardingLogger logger = conn.getLogger();
          try {
            String shouldWeResetTheCacheString = (String) ConfigParser.getSettingValue(ConfigParser.getSettings(ctx), "ShouldWeResetTheCache");
            // A missing setting counts as true, and it is written as No after the first reset;
            // when the reset is disabled, the method returns null without retrying.
            boolean shouldWeResetTheCache = StringUtil.toBooleanOr(shouldWeResetTheCacheString, true);
            if (shouldWeResetTheCache) {
              SchemaCache cache = conn.getSchemaCache();
            
              if (cache != null) {
              // The query id defaults to "0" for the log entry.
              String queryId = StringUtil.defaultIfEmpty((String) ctx.getObject("queryid"), "0");
              cache.clear();
              logger.log(5, LogCategory.CACHE.forTarget(conn.getId()).withQueryId(queryId),
                  "Reset meta cache for no matching table. Query: " + (query == null ? "<NULL>" : query.getQueryText()));
              }
              // the cache is reset only once
              ConfigParser.setSettingValue(ConfigParser.getSettings(ctx), "ShouldWeResetTheCache", "No");
              
              // The retry passes a null catalog rather than the catalog computed above.
              internalBundleTable = ConfigParser.readTableMetadata(conn, null, schema, tableName, true, true);
            }
          } catch (RSBException e2) {
            // When the retry fails with an RSBException, the outcome rests on the first error:
            // null for a table the query can create, otherwise the first error is rethrown and the
            // second is dropped.
            if (isTableNotFound(e1, tableName) && canCreateTable(query)) {
              internalBundleTable = null;
            } else {
              throw e1;
            }
          } catch (Exception e2) {
            // Other failures during the reset or retry are logged at level 1, leaving the result
            // null.
            logger.log(1, LogCategory.GENERAL, e2);
          }
        } else {
          throw e1;
        }
      }
      
      return internalBundleTable;
	  }
}
