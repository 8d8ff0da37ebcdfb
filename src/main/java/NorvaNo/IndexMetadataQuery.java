/*
 * Builds index metadata rows for each driver entry. For each entry it takes either the single
 * table filter or every table the driver lists, walks each table's columns, and turns primary key
 * and computed columns into items; other columns produce no row. The collected items are wrapped
 * in an ItemListResult with the connection and the requested columns.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rssbus.RSBException;
import rssbus.RSBItem;

final class IndexMetadataQuery extends MetadataQueryBase {


    public IndexMetadataQuery(MetadataConnection connection, ColumnDefinition[] columns) throws Exception {
        super(connection, columns);
    }

    @Override
	public Result executeQuery() throws Exception {
        List v = new ArrayList();

        // Shared across driver entries and cleared after each one, so table names from one entry
        // never carry into the next.
        List tables = new ArrayList();
        for (DriverEntry drvobj : getDrivers().entries) {

            if (tableFilter != null && tableFilter.length() > 0) {
                tables.add(tableFilter);
            } else {
                // Starts empty, so a failing getTables call is only logged and leaves this entry
                // with no tables instead of aborting the query.
                ResultTable[] rs = new ResultTable[0];
                try {
                    rs = drvobj.driver.getTables(null, null, null);
                } catch (Exception ex) {
                    if (logger != null) {
                        logger.log(0, logSource, StringUtil.getMessage(ex));
                    }
                }
                for (ResultTable resultTable : rs) {
                    tables.add(resultTable.getTableName());
                }
            }
            Iterator tblIter = tables.iterator();
            while (tblIter.hasNext()) {
                String tableName = (String) tblIter.next();
                // pos counts primary key columns within each table, starting at 1. It is the index key
                // sequence.
                Column[] cInfo = drvobj.driver.getColumns(null, null, tableName);
                int pos = 0;
                for (Column column : cInfo) {
                    // Non-key columns receive the current pos unchanged; for example, columns
                    // ordered key, plain, key get 1, 1, 2, but only the key columns use it.
                    RSBItem item = buildIndexInfo(drvobj, column, column.isPrimaryKey() ? ++pos : pos);
                    if (item != null) {
                        v.add(item);
                    }
                }
            }
            tables.clear();
        }
        return new ItemListResult(connection, v, columns);
    }

    private RSBItem buildIndexInfo(DriverEntry drvobj, Column info,
            int pos)
            throws RSBException {
        RSBItem item = ItemFactory.create();

        item.setAttr("TABLE_CATALOG",  "def");
        item.setAttr("TABLE_SCHEMA",   drvobj.schema);
        item.setAttr("TABLE_NAME",     info.getTableName());
        item.setAttr("COLUMN_NAME",    info.getColumnName());
        item.setAttr("INDEX_SCHEMA",   drvobj.schema);

        String formula = info.getFormula();
        boolean computed = !StringUtil.isNullOrEmpty(formula);

        // Checked before the computed case, so a computed key column is reported under PRIMARY
        // with pos as its sequence.
        if (info.isPrimaryKey()) {            // Primary Key Column
            item.setAttr("SEQ_IN_INDEX",      pos+"");
            item.setAttr("ORDINAL_POSITION",  pos+"");
            item.setAttr("KEY_SEQ",           pos+"");
            item.setAttr("INDEX_NAME",        "PRIMARY");
        } else if (computed) { // Computed Column
            ColumnRef expr;
            try {
                expr = ParserUtils.parseColumnRef(new Parser(formula));
            } catch (Exception ex) {
                throw ExceptionHelper.asRsbExceptionDefault((Throwable) ex);
            }
            // The index name joins the column name and the name parsed from the formula, so column
            // A with a formula referencing B gives A_B; a parse failure is rethrown as an
            // RSBException.
            item.setAttr("INDEX_NAME",  info.getColumnName() + "_" + expr.getName());
            item.setAttr("SEQ_IN_INDEX", "1");
        } else {                   // All Other Columns (not supported)
            return null;
        }

        return item;
    }

}
