/*
 * Holds one named scope of column definitions, linked to an enclosing parent scope. It decides
 * whether a column reference belongs to this scope or, on request, to any ancestor. A reference
 * with a table qualifier matches only when the qualifier equals the scope name, ignoring case; an
 * unqualified reference is looked up by column name alone.
 */
package NorvaNo;

public final class ParameterScope
   implements DeepCloneable {
   private final FunctionCall schema;
   private final String name;
   private final CloneableList<ColumnDefinition> columns;
   private final ParameterScope parent;

   public ParameterScope(FunctionCall schema, String name,
                         CloneableList<ColumnDefinition> columns,
                         ParameterScope parent) {
      this.schema = schema;
      this.name = name;
      this.columns = columns;
      this.parent = parent;
   }

   public FunctionCall getSchema() {
      return this.schema;
   }

   public String getName() {
      return this.name;
   }

   public ParameterScope getParent() {
      return this.parent;
   }

   public CloneableList<ColumnDefinition> getColumns() {
      return this.columns;
   }

   public ColumnDefinition findColumn(String name) {
      for (ColumnDefinition column : this.columns) {
         // Returns the first column whose name matches ignoring case, so with duplicate names the
         // earlier one wins; returns null when none match.
         if (StringUtil.equalsIgnoreCase(name, column.name)) {
            return column;
         }
      }
      return null;
   }

   public ColumnDefinition findColumnFor(ColumnRef col) {
      String settings = col.getTable();
      String tableName = "";
      if (settings != null) {
         tableName = settings;
      }
      ColumnDefinition scopeCol = null;
      // A qualifier naming a different scope yields null, even if a column with that name exists
      // here.
      if (!StringUtil.isNullOrEmpty(tableName)) {
         if (StringUtil.equalsIgnoreCase(tableName, this.name)) {
            scopeCol = findColumn(col.getName());
         }
      }
      else {
         scopeCol = findColumn(col.getName());
      }
      return scopeCol;
   }

   public boolean matches(ColumnRef col, boolean traverseParents) {
      ColumnDefinition scopeCol = findColumnFor(col);
      // Parents are searched recursively only when traverseParents is set and this scope has no
      // match.
      if (scopeCol == null && traverseParents && this.parent != null) {
         return this.parent.matches(col, traverseParents);
      }
      return scopeCol
             != null;
   }

   @Override
   public Object clone() {
      // The copy is shallow: the new instance shares the same schema, column list and parent.
      return new ParameterScope(this.schema, this.name, this.columns, this.parent);
   }

   public ItemDescriptor getTableSettings() {
      return ItemDescriptor.fromName(this.name);
   }
}
