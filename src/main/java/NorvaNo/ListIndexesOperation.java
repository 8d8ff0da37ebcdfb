package NorvaNo;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * coreListIndexes (the sys_indexes table, SYS_INDEXES.RSD): the tables of this driver have no
 * indexes of their own, so the index of a table is its primary key, the columns its script or
 * discovery marks as key. One item is pushed per key column of the table given by TableName (of
 * every table when it is empty), numbered in column order.
 */
public class ListIndexesOperation implements RSBOperation {

    @Override
    public String info() {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        Object conn = context.getObject("connection");
        if (!(conn instanceof HttpConnection)) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.RSB,
                    "sys_indexes must be read on a connection: the context has none."));
        }
        HttpConnection connection = (HttpConnection) conn;
        String catalog = StringUtil.orDefault(context.getInput("CatalogName"), connection.getCatalog());
        String schema = StringUtil.orDefault(context.getInput("SchemaName"), connection.getSchema());
        String tableName = context.getInput("TableName");

        try {
            List<String> tables = new ArrayList<String>();
            if (!StringUtil.isNullOrEmpty(tableName)) {
                tables.add(tableName);
            } else {
                ResultTable[] all = connection.findResultTables(context.getInput("CatalogName"),
                        context.getInput("SchemaName"), null);
                if (all != null) {
                    for (ResultTable t : all) {
                        tables.add(t.getTableName());
                    }
                }
            }
            for (String table : tables) {
                pushKeyColumns(context, connection, catalog, schema, table);
            }
        } catch (RSBException e) {
            throw e;
        } catch (Exception e) {
            throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.METADATA,
                    "Unable to list the indexes: " + StringUtil.getMessage(e)));
        }
    }

    private static void pushKeyColumns(RSBContext context, HttpConnection connection, String catalog,
            String schema, String table) throws Exception {
        Column[] columns = connection.getColumns(catalog, schema, table);
        if (columns == null) {
            return;
        }
        String indexName = ConfigParser.buildIndexName(catalog, schema, table, "PRIMARYKEY");
        for (Column column : columns) {
            if (!column.isKey()) {
                continue;
            }
            String cat = StringUtil.orDefault(column.getCatalog(), catalog);
            String sch = StringUtil.orDefault(column.getSchema(), schema);
            context.setOutput("IndexName", indexName);
            context.setOutput("ColumnName", column.getColumnName());
            context.setOutput("CatalogName", cat);
            context.setOutput("SchemaName", sch);
            context.setOutput("TableName", StringUtil.orDefault(column.getTableName(), table));
            context.setOutput("IsUnique", "true");
            context.setOutput("IsPrimary", "true");
            context.setOutput("Type", IdentifierUtil.toTypeName(column.getDataType()));
            context.setOutput("SortOrder", "A");
            // the names the driver's index listing (getIndexInfo) reads
            context.setOutput("IsKey", "true");
            context.setOutput("IndexType", String.valueOf(DatabaseMetaData.tableIndexOther));
            context.setOutput("IndexSortOrder", "A");
            context.setOutput("BaseCatalogName", cat);
            context.setOutput("BaseSchemaName", sch);
            context.pushItem();
        }
    }
}
