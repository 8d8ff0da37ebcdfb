package NorvaNo;

class IndexedColumnResolver
   extends BaseTableResolver {
   /*
    * Local copies of the key list and associated schemas. These are used by
    * the resolve method to apply the appropriate schema to the input columns
    * by ordinal position.
    */
   private CloneableList<ColumnRef> keys;
   private CloneableList<ColumnRef> extraKeys;
   private Column[] overrides;
   private Column[] defaults;

   public IndexedColumnResolver(CloneableList<ColumnRef> keys,
                                CloneableList<ColumnRef> extraKeys,
                                Column[] overrides,
                                Column[] defaults) {
      this.keys = keys;
      this.extraKeys = extraKeys;
      this.defaults = defaults;
      this.overrides = overrides;
   }

   /**
    * Resolves the Column instance for the associated column ref with
    * respect to the column's ordinal position within the original set of
    * columns provided during construction.
    */
   @Override
   public Column resolve(ItemDescriptor table, ColumnRef column) throws Exception {
      // Lookup is by position in keys; defaults and overrides must line up with that list.
      int index = keys.indexOf(column);
      if (index > -1) {// Found.
         int position = index;
         Column localCol = defaults[index];

         // Without overrides, the default column also supplies the remote definition.
         Column remoteCol = this.overrides == null
            ? localCol
            : this.overrides[index];
         ColumnRef idx = keys.get(position);

         // Names and aliases on the key take priority over the default column's.
         String name = idx.getName() == null ? localCol.getName()
            : idx.getName();
         String desc = idx.getAlias() == null ? localCol.getAlias()
               : idx.getAlias();

         return ColumnFactory.create(position, idx.getTable(), null, name,
              desc, remoteCol);
      }
      // Columns not in keys resolve to null.
      return null;
   }
}
