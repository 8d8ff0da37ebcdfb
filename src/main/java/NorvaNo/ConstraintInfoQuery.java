/*
 * Builds key column usage rows by walking the chosen schemas, then each table in them, and asking
 * that schema's metadata for its primary and foreign key columns. A schema filter narrows the walk
 * to one matching entry, and a table filter replaces the table listing with that single name.
 * Lookup failures are logged when a logger is set and then skipped, so one failing table or schema
 * leaves the rest of the result in place.
 */
package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Lists the primary and foreign key columns of each schema as key column usage rows.
 */
final class ConstraintInfoQuery extends SchemaQuery {
    public ConstraintInfoQuery(SchemaList ci, Column[] results) throws Exception {
        super(ci, results);
    }

    @Override
    public Result execute() throws Exception {
        ArrayList<RSBItem> items = new ArrayList<RSBItem>();
        boolean schemaFiltered = true;
        if (StringUtil.isNullOrEmpty(schemaFilter)) {
            schemaFiltered = false;
        }
        SchemaList schemas;
        // An unknown schema name leaves schemas empty, so the result has no rows.
        if (schemaFiltered) {
            schemas = new SchemaList();
            SchemaEntry ci = schemaList.find(schemaFilter);
            if (ci != null) {
                schemas.entries.add(ci);
            }
        } else {
            schemas = schemaList;
        }
        boolean tableFiltered = true;
        if (StringUtil.isNullOrEmpty(tableFilter)) {
            tableFiltered = false;
        }
        ArrayList<String> tables = new ArrayList<String>();
        for (SchemaEntry ci : schemas.entries) {
            // The list is reused for each schema, so it is cleared first; otherwise tables from
            // earlier schemas would be queried again against this one.
            tables.clear();
            if (tableFiltered) {
                // The filter name is used as given, without checking that the table exists.
                tables.add(tableFilter);
            } else {
                ResultTable[] ts = null;
                try {
                    ts = ci.metadata.getTables(null, null, null);
                } catch (Exception e) {
                    if (logger != null) logger.log(0, this.logSource, StringUtil.errorMessage(e));
                }
                // A failed listing leaves ts null, which skips this schema.
                if (ts == null) continue;
                for (ResultTable t : ts) {
                    tables.add(t.getName());
                }
            }
            for (String table : tables) {
                // Starts as an empty array so that a failed lookup yields no rows rather than a
                // null loop.
                PrimaryKeyColumn[] pks = new PrimaryKeyColumn[0];
                try {
                    pks = ci.metadata.getPrimaryKeys(null, null, table);
                } catch (Exception e) {
                    if (logger != null) logger.log(0, this.logSource, StringUtil.errorMessage(e));
                }
                for (PrimaryKeyColumn pk : pks) {
                    RSBItem item = ItemFactory.create();
                    addPrimaryKeyAttributes(item, pk, ci);
                    items.add(item);
                }
                ForeignKeyColumn[] fks = new ForeignKeyColumn[0];
                try {
                    fks = ci.metadata.getForeignKeys(null, null, table, 2);
                } catch (Exception e) {
                    if (logger != null) logger.log(0, this.logSource, StringUtil.errorMessage(e));
                }
                for (ForeignKeyColumn fk : fks) {
                    RSBItem item = ItemFactory.create();
                    addForeignKeyAttributes(item, fk, ci);
                    items.add(item);
                }
            }
        }
        return new ItemListResult(this.name, items, columns);
    }

    private void addPrimaryKeyAttributes(RSBItem item, PrimaryKeyColumn pk, SchemaEntry ci) throws RSBException {
        // The catalog columns are the literal def, the constraint is named PRIMARY, and the
        // reference columns are null.
        item.setAttr("CONSTRAINT_CATALOG", "def");
        item.setAttr("CONSTRAINT_SCHEMA", ci.name);
        item.setAttr("CONSTRAINT_NAME", "PRIMARY");
        item.setAttr("TABLE_CATALOG", "def");
        item.setAttr("TABLE_SCHEMA", ci.name);
        item.setAttr("TABLE_NAME", pk.getTableName());
        item.setAttr("COLUMN_NAME", pk.getColumnName());
        item.setAttr("ORDINAL_POSITION", pk.getOrdinal() + "");
        item.setAttr("POSITION_IN_UNIQUE_CONSTRAINT", null);
        item.setAttr("REFERENCED_TABLE_SCHEMA", null);
        item.setAttr("REFERENCED_TABLE_NAME", null);
        item.setAttr("REFERENCED_COLUMN_NAME", null);
    }

    private void addForeignKeyAttributes(RSBItem item, ForeignKeyColumn fk, SchemaEntry ci) throws RSBException {
        item.setAttr("CONSTRAINT_CATALOG", "def");
        item.setAttr("CONSTRAINT_SCHEMA", ci.name);
        item.setAttr("CONSTRAINT_NAME", fk.getConstraintName());
        item.setAttr("TABLE_CATALOG", "def");
        item.setAttr("TABLE_SCHEMA", ci.name);
        item.setAttr("TABLE_NAME", fk.getTableName());
        item.setAttr("COLUMN_NAME", fk.getColumnName());
        item.setAttr("ORDINAL_POSITION", fk.getOrdinal() + "");
        // The column ordinal doubles as the position in the referenced key, and the referenced
        // schema is taken to be this same schema.
        item.setAttr("POSITION_IN_UNIQUE_CONSTRAINT", fk.getOrdinal() + "");
        item.setAttr("REFERENCED_TABLE_SCHEMA", ci.name);
        item.setAttr("REFERENCED_TABLE_NAME", fk.getReferencedTableName());
        item.setAttr("REFERENCED_COLUMN_NAME", fk.getReferencedColumnName());
    }
}
