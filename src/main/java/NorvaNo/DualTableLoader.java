/*
 * Serves queries against the table named dual. Initialization validates the statement, records the
 * table descriptor, registers the dual columns only when the requested name is dual (ignoring
 * case), and builds a plan when a name and a SELECT are both present. Execution wraps the dual
 * columns in a source and runs the SELECT over it locally. The column array is loaded once under a
 * static lock and shared by every instance.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBException;

public class DualTableLoader extends BaseConnector {
   private static Column[] cachedDualTables;
   protected static Object lock = new Object();
   protected ItemDescriptor settings;

   @Override
   public void initialize() throws Exception {
      super.initialize();
      validateStatement(statement);
      settings = getTableDescriptor();
      // The result goes into the tables field inherited from the superclass; for any name other
      // than dual it is an empty map.
      tables = getDualTables("", "", settings.getName(), null);
      if (!StringUtil.isNullOrEmpty(settings.getName())
              && statement.getSelect() != null) {
         setPlan(PlanBuilder.build(statement, this));
      }
   }

   @Override
   public Result createExecutor() throws Exception {
      QueryBuilder query = statement.getSelect();
      // An alias on the descriptor replaces the table name recorded for each column; without one,
      // each column keeps its own table name.
      String dbName = settings.hasAlias() ? settings.getAlias() : null;
      ColumnList cols = loadDualTables(null, null, "dual");
      ColumnList newCols = new ColumnList();
      for (Column col : cols.getColumns()) {
         newCols.add(ColumnFactory.create(col.getOrdinal(), col.getTableName(),
                 StringUtil.isNullOrEmpty(dbName) ? col.getTableName() : dbName,
                 col.getName(), col.getName(), col));
      }
      Vector cl = new Vector<>();
      cl.add(null);
      Result source = new ProtocolStep(connection, null)
              .load(newCols.getColumns(), cl).getResult();
      Column[] cols2 = new Column[]{};
      // This local shadows the settings field for the rest of the method, so it holds query
      // options, not the table descriptor.
      QueryOptions settings = new QueryOptions(connection, null, cols2);
      settings.set(QueryOption.SourceResolvesFunctions, "Disable");
      LocalQueryExecutor impl = new LocalQueryExecutor(connection, query, source);
      impl.setSchemaResolver(new TableSchemaResolver(
              source.getSchema()));
      impl.setOptions(settings);
      impl.setAutoClose(false);
      impl.prepare();
      return impl;
   }

   protected Hashtable<String, ColumnList> getDualTables(String catalog,
                                                         String schema, String
                                                                 tableName, ArrayList<SqlCondition> conditions) throws Exception {
      Hashtable<String, ColumnList> tables = new Hashtable<String, ColumnList>();
      // The key is always lower-cased, so DUAL and Dual both register under dual.
      if (tableName.equalsIgnoreCase("DUAL")) {
         tables.put(tableName.toLowerCase(), loadDualTables(catalog,
                 schema, tableName.toLowerCase()));
      }
      return tables;
   }

   /**
    * Returns the columns of the dual table; they are loaded once and cached
    * for all instances.
    */
   private ColumnList loadDualTables(String catalog, String schema, String
           tableName) throws RSBException {
      synchronized (lock) {
         // The check runs inside the lock, so concurrent first calls load the columns only once.
         // The catalog, schema and name from that first call decide the cached columns, and the
         // arguments of later calls are ignored.
         if (cachedDualTables == null) {
            cachedDualTables =
                    IdentifierUtil.loadColumns(catalog, schema, tableName);
         }
      }
      // A new ColumnList is built around the cached array on each call.
      return new ColumnList(cachedDualTables);
   }
}
