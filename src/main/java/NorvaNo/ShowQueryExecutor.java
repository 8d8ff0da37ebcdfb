/*
 * Answers SHOW-style statements by turning each one into a TableResult made of column bindings
 * plus rows. execute reads the statement held in request and picks a handler by its kind number.
 * Each handler does one of two things. It can build AttributeItem rows in memory from charset
 * entries, catalog names, session variables or column metadata. Or it can build a QueryBuilder
 * over an INFORMATION_SCHEMA table and run it through metadataSource. Several in-memory handlers
 * narrow their rows with ShowFilters against the statement's WHERE condition. setRequest must be
 * called before execute. The RoutineSchemaRewriter inner class lets routine-status filters written
 * against Db apply to ROUTINE_SCHEMA.
 */
package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBItem;

final class ShowQueryExecutor extends ShowExecutorBase {
   /**
    * Source of the database name list and of the scoped variable sets.
    */
   private final ServerContext catalog;
   /**
    * Runs the INFORMATION_SCHEMA queries built for routines, routine status and DB definitions.
    */
   private final MetadataSource metadataSource;
   /**
    * Passed to ShowColumnSets whenever column bindings are built for a single column or from a
    * live Result.
    */
   private final int sessionFlags;
   /**
    * Set through setRequest and read by execute; it is null until setRequest is called.
    */
   private SqlStatement request;

   public ShowQueryExecutor(ServerContext catalog, MetadataSource metadataSource, int sessionFlags) {
      this.catalog = catalog;
      this.metadataSource = metadataSource;
      this.sessionFlags = sessionFlags;
   }

   /**
    * Lists every CharsetInfo entry by charset name, filters those names with the WHERE condition,
    * then looks each survivor up again to fill one row with description, default collation and
    * maximum length. Names that forCharset cannot resolve are dropped rather than producing an
    * empty row.
    */
   private TableResult showCharsets(SqlCondition where) throws RSBException {
      ColumnBinding[] columns = ShowColumnSets.charsetColumns;
      String[] charsetNamesSorted = new String[CharsetInfo.entries.length];

      for(int j = 0; j < CharsetInfo.entries.length; ++j) {
         charsetNamesSorted[j] = CharsetInfo.entries[j].getCharset();
      }

      Vector vector = new Vector();
      ShowFilters.filterNames(charsetNamesSorted, where, vector);
      Vector vector1 = new Vector();

      for(int charsetIdx = 0; charsetIdx < vector.size(); ++charsetIdx) {
         String charsetName = (String)vector.get(charsetIdx);
         CharsetInfo charset = CharsetInfo.forCharset(charsetName);
         if (charset != null) {
            RSBItem item = new AttributeItem();
            item.setAttr("CHARSET", charset.getCharset());
            item.setAttr("DESCRIPTION", charset.getDescription());
            // The empty-string concatenation turns the collation and the length into text, because
            // setAttr takes strings.
            item.setAttr("DEFAULT_COLLATION", "" + charset.getCollation());
            item.setAttr("MAXLEN", "" + charset.getMaxLength());
            vector1.add(item);
         }
      }

      return new TableResult("INFORMATION_SCHEMA", columns, vector1);
   }

   /**
    * Mirrors showCharsets, keyed by collation name instead of charset name. It filters the
    * collation names, then resolves each one through forCollation. Boolean flags are rendered as
    * "Yes" or "No", and numbers are turned into strings.
    */
   private TableResult showCollations(SqlCondition where) throws RSBException {
      ColumnBinding[] columns = ShowColumnSets.collationColumns;
      String[] collationNames = new String[CharsetInfo.entries.length];

      for(int idx = 0; idx < CharsetInfo.entries.length; ++idx) {
         collationNames[idx] = CharsetInfo.entries[idx].getCollation();
      }

      Vector vector = new Vector();
      ShowFilters.filterNames(collationNames, where, vector);
      Vector vector1 = new Vector();

      for(int collationIdx = 0; collationIdx < vector.size(); ++collationIdx) {
         CharsetInfo collation = CharsetInfo.forCollation((String)vector.get(collationIdx));
         if (collation != null) {
            RSBItem item = new AttributeItem();
            item.setAttr("COLLATION", collation.getCollation());
            item.setAttr("CHARSET", collation.getCharset());
            item.setAttr("ID", "" + collation.getId());
            item.setAttr("DEFAULT", collation.isDefault() ? "Yes" : "No");
            item.setAttr("COMPILED", collation.isCompiled() ? "Yes" : "No");
            item.setAttr("SORTLEN", "" + collation.getSortLength());
            vector1.add(item);
         }
      }

      return new TableResult("INFORMATION_SCHEMA", columns, vector1);
   }

   /**
    * In execute this handler receives the statement's modifier as table, which is only tested for
    * "FULL" to choose the wider column layout. The table name arrives as modifiers and is what
    * getColumns is asked for.
    */
   private TableResult showColumns(String db, String table, String modifiers, SqlCondition expr) throws Exception {
      boolean full = false;
      if (table != null) {
         full = table.equalsIgnoreCase("FULL");
      }

      ColumnBinding[] columns = ShowColumnSets.columnListing(full);
      ColumnDefinition[] columnDefinitions = this.dataSource.getColumns(null, null, modifiers);
      Vector vector = new Vector();
      String exprField = null;
      // Only a plain Comparison narrows the listing, using the text of its right-hand side as the
      // name pattern. Any other condition type, or no condition, lists every column.
      if (expr != null && expr instanceof Comparison) {
         Comparison comparison = (Comparison)expr;
         exprField = comparison.getRight().getDataType().getString("");
      }

      for(ColumnDefinition column : columnDefinitions) {
         if (exprField == null || ShowFilters.nameMatches(exprField, column.getName())) {
            AttributeItem item = new AttributeItem();
            item.setAttr("FIELD", column.getName());
            item.setAttr("TYPE", SqlTypeNames.typeName(column.getType(), new int[2]));
            item.setAttr("NULL", column.isNullable() ? "YES" : "NO");
            // Only primary-key membership is reported. DEFAULT is always null and EXTRA is either
            // empty or "auto_increment".
            item.setAttr("KEY", column.isPrimaryKey() ? "PRI" : "");
            item.setAttr("DEFAULT", null);
            String extra = "";
            if (column.isAutoIncrement()) {
               extra = extra + "auto_increment";
            }

            item.setAttr("EXTRA", extra);
            item.setAttr("PRIVILEGES", "select,insert,update,references");
            item.setAttr("COMMENT", "");
            vector.add(item);
         }
      }

      return new TableResult(db, columns, vector);
   }

   /**
    * Rebuilds a CREATE TABLE statement from column metadata. Each column becomes one indented
    * line. Primary-key columns are also collected into a trailing PRIMARY KEY clause. For columns
    * id (a key column) and name, the body reads "`id` <type> NOT NULL,", then "`name` <type>",
    * then ", PRIMARY KEY(`id`)", with each part on its own indented line.
    */
   private TableResult showCreateTable(ItemDescriptor tableDesc) throws Exception {
      ColumnBinding[] columns = ShowColumnSets.createTableColumns;
      ColumnDefinition[] definitions = this.dataSource.getColumns(currentSchema, null, tableDesc.getTableName());
      StringBuilder statements = new StringBuilder();
      StringBuilder primaryKeys = new StringBuilder();
      String newline = "\n";
      String indent = "  ";

      for(ColumnDefinition def : definitions) {
         String columnName = def.getName();
         int type = def.getType();
         int size = def.getSize();
         boolean primaryKey = def.isPrimaryKey();
         // Key columns wider than 255 are written with size 255. For example, a key column of size
         // 1000 is declared with size 255, while a non-key column of size 1000 keeps 1000.
         if (primaryKey && size > 255) {
            size = 255;
         }

         String typeDefinition = SqlTypeNames.typeDefinition(type, size, def.getPrecision(), def.getScale(), true);
         String nullability = def.isNullable() ? "" : "NOT NULL";
         String extra = "";
         // A comma goes before every column except the first, so the list has no trailing
         // separator.
         if (statements.length() > 0) {
            statements.append(",");
         }

         statements.append(newline).append(indent).append("`").append(columnName).append("`");
         statements.append(" ").append(typeDefinition);
         if (nullability != null && !nullability.equals("")) {
            statements.append(" ").append(nullability);
         }

         if (extra != null && !extra.equals("")) {
            statements.append(" ").append(extra);
         }

         if (primaryKey) {
            if (primaryKeys.length() > 0) {
               primaryKeys.append(", ");
            }

            primaryKeys.append("`").append(columnName).append("`");
         }
      }

      if (primaryKeys.length() > 0) {
         statements.append(", ").append(newline).append(indent).append("PRIMARY KEY(").append(primaryKeys.toString()).append(")");
      }

      RSBItem item = new AttributeItem();
      item.setAttr(columns[0].getName(), tableDesc.getTableName());
      // The first binding carries the table name and the second carries the generated statement,
      // so createTableColumns must have at least two entries.
      item.setAttr(columns[1].getName(), "CREATE TABLE " + tableDesc.quotedName('`') + " (" + statements + ")" + " " + " DEFAULT CHARSET=" + "utf8");
      Vector vector = new Vector();
      vector.add(item);
      return new TableResult(currentSchema, columns, vector);
   }

   /**
    * Produces one row per database name known to the catalog, under a single "Database" column.
    */
   private TableResult showDatabases() throws Exception {
      ColumnBinding[] columns = ShowColumnSets.singleColumn("Database", "Database", "Database", this.sessionFlags);
      Vector items = new Vector();

      for(String schema : this.catalog.databases.names()) {
         RSBItem item = new AttributeItem();
         item.setAttr("Database", schema);
         items.add(item);
      }

      return new TableResult("INFORMATION_SCHEMA", columns, items);
   }

   /**
    * The query's Result becomes the rows of the returned table, so it stays open on success. It is
    * closed here only when building the column bindings fails, and the original exception is then
    * rethrown.
    */
   private TableResult showDbDefinitions() throws Exception {
      Result result = this.metadataSource.execute(SqlStatement.parse("SELECT * FROM INFORMATION_SCHEMA.DB_DEFINITIONS"), null, 0);

      try {
         ColumnBinding[] columns = ShowColumnSets.fromResult(result, this.sessionFlags);
         return new TableResult("INFORMATION_SCHEMA", columns, result);
      } catch (Exception ex) {
         if (result != null) {
            try {
               result.close();
            } catch (Exception ignored) {
            }
         }

         throw ex;
      }
   }

   /**
    * Selects the routine columns from INFORMATION_SCHEMA.ROUTINES under display aliases. It
    * filters on ROUTINE_SCHEMA, which is the given schema or else currentSchema. When a routine
    * name is given, it also requires an exact ROUTINE_NAME equality, so the name is not treated as
    * a pattern.
    */
   private TableResult showRoutines(String inputSchema, String inputMask) throws Exception {
      QueryBuilder selectList = new QueryBuilder(null);
      CloneableList refs = new CloneableList<>();
      refs.add(new ColumnRef("SPECIFIC_NAME", "Procedure"));
      refs.add(new ColumnRef("SQL_MODE", "sql_mode"));
      refs.add(new ColumnRef("ROUTINE_DEFINITION", "Create Procedure"));
      refs.add(new ColumnRef("CHARACTER_SET_CLIENT", "character_set_client"));
      refs.add(new ColumnRef("COLLATION_CONNECTION", "collation_connection"));
      refs.add(new ColumnRef("DATABASE_COLLATION", "Database Collation"));
      selectList.setColumns(refs);
      selectList.setTable(ItemDescriptor.of((String)null, "INFORMATION_SCHEMA", "ROUTINES").asSource());
      SqlCondition condition = new Comparison(new ColumnRef("ROUTINE_SCHEMA"), Operator.EQUAL, new ColumnReference(ValueType.STRING, inputSchema != null ? inputSchema : currentSchema));
      if (inputMask != null) {
         condition = new LogicalCondition(
            condition,
            LogicalOperator.And,
            new Comparison(new ColumnRef("ROUTINE_NAME"), Operator.EQUAL, new ColumnReference(ValueType.STRING, inputMask))
         );
      }

      selectList.setWhere(condition);
      SqlStatement query = new SqlStatement(selectList);
      Result result = this.metadataSource.execute(query, null, 0);
      ColumnBinding[] columns = ShowColumnSets.fromResult(result, this.sessionFlags);
      return new TableResult(currentSchema, columns, result);
   }

   /**
    * Emits one row per primary-key column, all under the key name PRIMARY. SEQ_IN_INDEX counts
    * only key columns, starting at 1. For columns a (key), b and c (key), a gets 1 and c gets 2.
    */
   private TableResult showKeys(String schemaName, String table) throws Exception {
      ColumnBinding[] columns = ShowColumnSets.keyColumns;
      ColumnDefinition[] definitions = this.dataSource.getColumns(null, null, table);
      int idx = 0;
      Vector items = new Vector();

      for(ColumnDefinition column : definitions) {
         if (column.isPrimaryKey()) {
            RSBItem item = new AttributeItem();
            item.setAttr("TABLE", column.getTableName());
            item.setAttr("NON_UNIQUE", "0");
            item.setAttr("KEY_NAME", "PRIMARY");
            ++idx;
            item.setAttr("SEQ_IN_INDEX", idx + "");
            item.setAttr("COLUMN_NAME", column.getName());
            item.setAttr("NULL", "");
            item.setAttr("INDEX_TYPE", "BTREE");
            item.setAttr("COMMENT", "");
            item.setAttr("INDEX_COMMENT", "");
            items.add(item);
         }
      }

      return new TableResult(schemaName, columns, items);
   }

   /**
    * Selects every routineStatusColumns entry from ROUTINES, mapping each source name to its
    * label. A supplied WHERE condition is passed through RoutineSchemaRewriter so that Db
    * comparisons target ROUTINE_SCHEMA. With no condition, rows are limited to the given schema.
    * Any failure while building or running the query is rethrown as an RSBException.
    */
   private TableResult showRoutineStatus(String schema, SqlCondition where) throws RSBException {
      ColumnBinding[] columns = ShowColumnSets.routineStatusColumns;
      QueryBuilder selectList = new QueryBuilder(null);
      CloneableList refs = new CloneableList<>();

      for(int j = 0; j < ShowColumnSets.routineStatusColumns.length; ++j) {
         refs.add(new ColumnRef(ShowColumnSets.routineStatusColumns[j].getSourceName(), ShowColumnSets.routineStatusColumns[j].getLabel()));
      }

      selectList.setColumns(refs);
      selectList.setTable(ItemDescriptor.named("ROUTINES").asSource());
      if (where != null) {
         ConditionRewriter rewriter = new RoutineSchemaRewriter();
         selectList.setWhere((SqlCondition)ConditionTransformer.transform(where, null, rewriter));
      } else {
         selectList.setWhere(
            new Comparison(
               new ColumnRef("ROUTINE_SCHEMA"), Operator.EQUAL, new ColumnReference(new TypedValue(ValueType.STRING, schema))
            )
         );
      }

      try {
         SqlStatement query = new SqlStatement(selectList);
         Result result = this.metadataSource.execute(query, null, 0);
         return new TableResult(schema, columns, result);
      } catch (Exception ex) {
         throw ExceptionHelper.asRsbExceptionDefault(ex);
      }
   }

   /**
    * Returns the status column layout with no rows, whatever the condition.
    */
   private TableResult showEmptyStatus(SqlCondition where) throws RSBException {
      ColumnBinding[] columns = ShowColumnSets.statusColumns;
      Vector items = new Vector();
      return new TableResult("INFORMATION_SCHEMA", columns, items);
   }

   /**
    * Returns one fixed row describing the native password authentication plugin. showPluginList
    * builds the same row.
    */
   private TableResult showPlugins() throws RSBException {
      Vector items = new Vector();
      RSBItem item = ItemFactory.create();
      item.setAttr(ShowColumnSets.pluginColumns[0].getName(), "mysql_native_password");
      item.setAttr(ShowColumnSets.pluginColumns[1].getName(), "ACTIVE");
      item.setAttr(ShowColumnSets.pluginColumns[2].getName(), "AUTHENTICATION");
      item.setAttr(ShowColumnSets.pluginColumns[3].getName(), "GPL");
      items.add(item);
      return new TableResult("INFORMATION_SCHEMA", ShowColumnSets.pluginColumns, items);
   }

   private TableResult showPluginList() throws RSBException {
      Vector items = new Vector();
      RSBItem item = ItemFactory.create();
      item.setAttr(ShowColumnSets.pluginColumns[0].getName(), "mysql_native_password");
      item.setAttr(ShowColumnSets.pluginColumns[1].getName(), "ACTIVE");
      item.setAttr(ShowColumnSets.pluginColumns[2].getName(), "AUTHENTICATION");
      item.setAttr(ShowColumnSets.pluginColumns[3].getName(), "GPL");
      items.add(item);
      return new TableResult("INFORMATION_SCHEMA", ShowColumnSets.pluginColumns, items);
   }

   /**
    * Always returns the processlist columns with no rows.
    */
   private TableResult showProcesslist(SqlCondition where) throws RSBException {
      ColumnBinding[] columns = ShowColumnSets.processlistColumns;
      Vector items = new Vector();
      return new TableResult(currentSchema, columns, items);
   }

   /**
    * Reports each table and then each view as a row with NAME, a fixed ENGINE value and an empty
    * COMMENT. The WHERE condition is tested against the NAME attribute. A null array from
    * getTables or getViews just contributes no rows.
    */
   private TableResult showTableStatus(String schema, String modifier, SqlCondition where) throws Exception {
      ColumnBinding[] columns = ShowColumnSets.tableStatusColumns;
      Vector items = new Vector();
      ResultTable[] tables = this.dataSource.getTables(null, null, null);
      ResultTable[] views = this.dataSource.getViews(null, null, null);
      if (tables != null) {
         for(ResultTable table : tables) {
            RSBItem item = new AttributeItem();
            item.setAttr("NAME", table.getTableName());
            item.setAttr("ENGINE", "InnoDB");
            item.setAttr("COMMENT", "");
            if (ShowFilters.itemMatches(where, item, "NAME")) {
               items.add(item);
            }
         }
      }

      if (views != null) {
         for(ResultTable view : views) {
            RSBItem item = new AttributeItem();
            item.setAttr("NAME", view.getTableName());
            item.setAttr("ENGINE", "InnoDB");
            item.setAttr("COMMENT", "");
            if (ShowFilters.itemMatches(where, item, "NAME")) {
               items.add(item);
            }
         }
      }

      return new TableResult("INFORMATION_SCHEMA", columns, items);
   }

   /**
    * The listing column is named after the database, so for db "sales" its label is
    * "Tables_in_sales". Rows from collectTables are kept only when the condition matches their
    * TableName attribute.
    */
   private TableResult showTables(String db, String table, SqlCondition expr) throws Exception {
      boolean full = false;
      if (table != null) {
         full = table.equalsIgnoreCase("FULL");
      }

      String fieldName = "Tables_in_" + db;
      ColumnBinding[] columns = ShowColumnSets.tableListing(full, "TableName", fieldName, fieldName);
      Vector items = collectTables(db, this.dataSource);
      Vector filteredItems = new Vector();

      for(RSBItem item : (Vector<RSBItem>)items) {
         if (ShowFilters.itemMatches(expr, item, "TableName")) {
            filteredItems.add(item);
         }
      }

      return new TableResult("INFORMATION_SCHEMA", columns, filteredItems);
   }

   /**
    * Always returns an empty row set, laid out with the key columns.
    */
   private TableResult showTriggers(String schema, SqlCondition where) throws RSBException {
      ColumnBinding[] columns = ShowColumnSets.keyColumns;
      Vector items = new Vector();
      return new TableResult(currentSchema, columns, items);
   }

   /**
    * Filters the variable names of the requested scope with the condition. A row is emitted only
    * when a matching name still has a non-null value.
    */
   private TableResult showVariables(String scope, SqlCondition where) throws RSBException {
      ColumnBinding[] columns = ShowColumnSets.variableColumns;
      VariableSet variables = this.catalog.getVariables(scope);
      String[] names = variables.getNames();
      Vector matchingNames = new Vector();
      ShowFilters.filterNames(names, where, matchingNames);
      Vector items = new Vector();

      for(int idx = 0; idx < matchingNames.size(); ++idx) {
         String name = (String)matchingNames.get(idx);
         String value = variables.getValue(name);
         if (value != null) {
            RSBItem item = new AttributeItem();
            item.setAttr("VARIABLE_NAME", name);
            item.setAttr("VALUE", value);
            items.add(item);
         }
      }

      return new TableResult("INFORMATION_SCHEMA", columns, items);
   }

   private TableResult showWarnings() throws RSBException {
      ColumnBinding[] columns = ShowColumnSets.warningColumns;
      Vector items = new Vector();
      return new TableResult("", columns, items);
   }

   /**
    * Collects tables first, tagged BASE TABLE, and then views, tagged VIEW, each carrying schema
    * and table name. The db argument does not narrow the result.
    */
   private Vector<RSBItem> collectTables(String db, MetadataSource source) throws Exception {
      Vector<RSBItem> vector = new Vector<>();
      ResultTable[] resultTables = source.getTables(null, null, null);
      ResultTable[] views = source.getViews(null, null, null);
      if (resultTables != null) {
         for(ResultTable table : resultTables) {
            RSBItem item = new AttributeItem();
            item.setAttr("SchemaName", table.getSchemaName());
            item.setAttr("TableName", table.getTableName());
            item.setAttr("TABLE_TYPE", "BASE TABLE");
            vector.add(item);
         }
      }

      if (views != null) {
         for(ResultTable table : views) {
            RSBItem item = new AttributeItem();
            item.setAttr("SchemaName", table.getSchemaName());
            item.setAttr("TableName", table.getTableName());
            item.setAttr("TABLE_TYPE", "VIEW");
            vector.add(item);
         }
      }

      return vector;
   }

   public void setRequest(SqlStatement request) {
      this.request = request;
   }

   /**
    * Dispatches on the statement's kind. Every kind without a case of its own, and any unknown
    * kind, falls to the default, which raises a syntax error carrying code 393220. The cast
    * requires the request to hold a QueryResponse.
    */
   public StatementResult execute() throws Exception {
      QueryResponse statement = (QueryResponse)this.request.getStatement();
      switch(statement.getKind()) {
         case 2:
            return this.showCharsets(statement.getWhere());
         case 3:
            return this.showCollations(statement.getWhere());
         case 4:
            // The modifier is passed in the table slot and the table name in the modifiers slot,
            // which is the order showColumns reads them in.
            return this.showColumns(currentSchema, statement.getModifier(), statement.getTableName(), statement.getWhere());
         case 5:
         case 6:
         case 9:
         case 11:
         case 13:
         case 14:
         case 16:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 37:
         default:
            throw ExceptionHelper.newException(ErrorDetail.fromMessage("Syntax error.").code(393220).build());
         case 7:
            return this.showRoutines(statement.getSchema(), statement.getRoutineName());
         case 8:
            return this.showCreateTable(statement.getTable());
         case 10:
            return this.showDatabases();
         case 12:
            return this.showPluginList();
         case 15:
            return this.showProcesslist(statement.getWhere());
         case 17:
            return this.showKeys(currentSchema, statement.getTableName());
         case 25:
            return this.showRoutineStatus(currentSchema, statement.getWhere());
         case 31:
            return this.showEmptyStatus(statement.getWhere());
         case 32:
            return this.showTableStatus(currentSchema, statement.getModifier(), statement.getWhere());
         case 33:
            return this.showTables(currentSchema, statement.getModifier(), statement.getWhere());
         case 34:
            return this.showTriggers(statement.getTableName(), statement.getWhere());
         case 35:
            return this.showVariables(statement.getModifier(), statement.getWhere());
         case 36:
            return this.showWarnings();
         case 38:
            return this.showPlugins();
         case 39:
            return this.showDbDefinitions();
      }
   }

   // Rewrites comparisons on the Db column into comparisons on ROUTINE_SCHEMA.
   class RoutineSchemaRewriter implements ConditionRewriter {
      /**
       * Accepts any comparison that has a column reference on at least one side. Rewriting then
       * decides whether that column is Db.
       */
      @Override
      public boolean matches(Condition condition, Condition context) {
         if (condition instanceof Comparison && (((Comparison)condition).getLeft() instanceof ColumnRef || ((Comparison)condition).getRight() instanceof ColumnRef)) {
            return true;
         }
         return false;
      }

      /**
       * Replaces whichever side is a column reference with ROUTINE_SCHEMA when the comparison's
       * column name matches Db. If neither side changed, the original condition is returned
       * unchanged. Otherwise a new comparison keeps the operator and the escape character.
       */
      @Override
      public Condition rewrite(Condition other, Condition context) {
         Comparison comparison = (Comparison)other;
         Condition left = comparison.getLeft();
         Condition right = comparison.getRight();
         if (left instanceof ColumnRef && StringUtil.sameName("Db", comparison.getColumnName())) {
            left = new ColumnRef("ROUTINE_SCHEMA");
         }

         if (right instanceof ColumnRef && StringUtil.sameName("Db", comparison.getColumnName())) {
            right = new ColumnRef("ROUTINE_SCHEMA");
         }

         if (left == comparison.getLeft() && right == comparison.getRight()) {
            return other;
         }
         Comparison rewritten = new Comparison(left, comparison.getOperator(), right);
         rewritten.setEscape(comparison.getEscape());
         return rewritten;
      }
   }
}
