/*
 * Target backed by an in-process CSV database. The constructor builds a CsvDatabase from a
 * settings table, and the metadata, query, session, transaction and batch-lifecycle calls are
 * forwarded to it. Connection-string building, dialect opening, query translation, paging and
 * properties return null here. executeBatch is the one call not forwarded to the delegate; it runs
 * through a BatchExecutor created lazily around this object.
 */
package NorvaNo;

import java.util.HashMap;
import java.util.Hashtable;

public class CsvDataAccess
  extends Target
{
  /**
   * Set once by the constructor; every forwarded call goes through it.
   */
  private CsvDatabase delegate;
  /**
   * Null until the first executeBatch call, then reused for every later batch.
   */
  private BatchHandler nestedAccess;
  
  /**
   * Recognises only this exact data-access class name, ignoring case; null or empty gives false.
   */
  public static boolean isCsvDataAccess(String dataAccessClassName)
  {
    return (!StringUtil.isNullOrEmpty(dataAccessClassName)) && 
      (StringUtil.equalsIgnoreCase(dataAccessClassName, "CSVRealDbDataAccess"));
  }
  
  public CsvDataAccess(ConnectionBase connection, Hashtable settings)
  {
    super(connection);
    // The database is constructed with null, and the raw settings table is wrapped in a
    // SettingsProvider before it is handed over.
    CsvDatabase newDelegate = new CsvDatabase(null);
    newDelegate.setSettings(new SettingsProvider(settings, null));
    // The file path is applied only when the csv_filePath key is present; otherwise the database
    // keeps its own default.
    if (settings.containsKey("csv_filePath")) {
      newDelegate.setFilePath((String)settings.get("csv_filePath"));
    }
    delegate = newDelegate;
  }
  
  /**
   * No property table is exposed; callers get null.
   */
  @Override
  public Hashtable getProperties()
  {
    return null;
  }
  
  @Override
  public ConnectionInfo getConnectionInfo()
  {
    ConnectionInfo info = new ConnectionInfo();
    // Advertises the statement kinds this target accepts; other ConnectionInfo fields keep their
    // defaults.
    info.statementTypes = new String[] { "CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT" };
    return info;
  }
  
  @Override
  public Session openSession()
    throws Exception
  {
    // Sessions come straight from the CSV database; this target keeps no session state of its own.
    return delegate.openSession();
  }
  
  @Override
  public boolean isConnected()
    throws Exception
  {
    return delegate.isConnected();
  }
  
  @Override
  public CatalogInfo[] getCatalogs()
    throws Exception
  {
    return delegate.getCatalogs();
  }
  
  @Override
  public SchemaInfo[] getSchemas(String catalog)
    throws Exception
  {
    return delegate.getSchemas(catalog);
  }
  
  @Override
  public ResultTable[] getTables(String catalog, String schema, String tableName, String[] tableTypes)
    throws Exception
  {
    return delegate.getTables(catalog, schema, tableName, tableTypes);
  }
  
  @Override
  public Column[] getColumns(String catalog, String schema, String tableName, String columnName)
    throws Exception
  {
    return delegate.getColumns(catalog, schema, tableName, columnName);
  }
  
  @Override
  public IndexInfo[] getIndexes(String catalog, String schema, String tableName, int type)
    throws Exception
  {
    return delegate.getIndexes(catalog, schema, tableName, type);
  }
  
  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String tableName)
    throws Exception
  {
    return delegate.getPrimaryKeys(catalog, schema, tableName);
  }
  
  @Override
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String tableName)
    throws Exception
  {
    return delegate.getForeignKeys(catalog, schema, tableName);
  }
  
  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schema, String tableName)
    throws Exception
  {
    return delegate.getProcedures(catalog, schema, tableName);
  }
  
  @Override
  public ProcedureParameter[] getProcedureParameters(String catalog, String schema, String procedureName)
    throws Exception
  {
    return delegate.getProcedureParameters(catalog, schema, procedureName);
  }
  
  @Override
  public ProcedureInfo[] getFunctions(String catalog, String schema, String tableName)
    throws Exception
  {
    return delegate.getFunctions(catalog, schema, tableName);
  }
  
  @Override
  public ProcedureParameter[] getFunctionParameters(String catalog, String schema, String procedureName)
    throws Exception
  {
    return delegate.getFunctionParameters(catalog, schema, procedureName);
  }
  
  @Override
  public BulkCursor prepareQuery(QueryRequest query)
    throws Exception
  {
    return delegate.prepareQuery(query);
  }
  
  @Override
  public QueryMetadata describeQuery(BulkCursor query)
    throws Exception
  {
    return delegate.describeQuery(query);
  }
  
  /**
   * maxRecords passes through unchanged; how the limit is applied is up to the delegate.
   */
  @Override
  public Result executeQuery(BulkCursor cursor, Parameters parameters, int maxRecords)
    throws Exception
  {
    return delegate.executeQuery(cursor, parameters, maxRecords);
  }
  
  @Override
  public void disconnect()
    throws Exception
  {
    delegate.disconnect();
  }
  
  @Override
  public String getDriverName()
  {
    return "CSV";
  }
  
  /**
   * Returns null; the delegate is configured from the settings table in the constructor instead.
   */
  @Override
  protected String buildConnectionString(HashMap<String, String> connectionParams)
    throws Exception
  {
    return null;
  }
  
  /**
   * No dialect is opened here; queries run through prepareQuery and executeQuery on the delegate.
   */
  @Override
  protected AbstractDialect openConnection(String uri, String userName, HashMap<String, String> userSettings)
    throws Exception
  {
    return null;
  }
  
  @Override
  protected QueryTranslator createQueryTranslator()
  {
    return null;
  }
  
  @Override
  public Object readPage(Object response, int startRecord, int numRecords)
    throws Exception
  {
    return null;
  }
  
  /**
   * Transaction calls are forwarded in the order they are made, with no state kept here.
   */
  @Override
  public void beginTransaction()
    throws Exception
  {
    delegate.beginTransaction();
  }
  
  @Override
  public void commitTransaction()
    throws Exception
  {
    delegate.commitTransaction();
  }
  
  @Override
  public void rollbackTransaction()
    throws Exception
  {
    delegate.rollbackTransaction();
  }
  
  @Override
  public void setAutoCommit(boolean autoCommit)
    throws Exception
  {
    delegate.setAutoCommit(autoCommit);
  }
  
  /**
   * The batch lifecycle (start, flush, end) is forwarded without checks, so the delegate's
   * ordering rules are the only ones that apply.
   */
  @Override
  public void startBatch()
    throws Exception
  {
    delegate.startBatch();
  }
  
  @Override
  public void flushBatch()
    throws Exception
  {
    delegate.flushBatch();
  }
  
  @Override
  public void endBatch()
    throws Exception
  {
    delegate.endBatch();
  }
  
  @Override
  public void cancelCommand(int cid)
    throws Exception
  {
    delegate.cancelCommand(cid);
  }
  
  @Override
  public void closeCursor(BulkCursor cursor)
    throws Exception
  {
    delegate.closeCursor(cursor);
  }
  
  @Override
  public BatchResult executeBatch(Result result, ItemDescriptor itemDescriptor, ValueContext context)
    throws Exception
  {
    // The executor is created lazily and given this target itself rather than the delegate; for
    // example, two batches in a row share one executor.
    if (nestedAccess == null) {
      nestedAccess = new BatchExecutor(this);
    }
    return nestedAccess.executeBatch(result, itemDescriptor, context);
  }
}
