/*
 * Adapts generic SQL handling to embedded Derby. Booleans are stored as integers, and DATETIME and
 * TEXT columns get Derby type names. An auto-increment column becomes an identity column, and
 * upserts are built as a MERGE between two tables. Schemas, LIMIT and batch inserts are reported
 * as unsupported. Each connect registers a shared shutdown hook before it hands off to the base
 * connection logic.
 */
package NorvaNo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class DerbyDialect extends AbstractDialect 
{
    /**
     * One static type mapping is shared by all instances, including those made by newInstance.
     */
    private static final ScriptContext typeMapping = new DefaultDialect();
    private boolean shutdownHookPending = true;

    @Override
    public ScriptContext getScriptContext() {
        return typeMapping;
    }

    @Override
    public Object convertValue(Object value, int type) throws SQLException {
        switch (type) {
            case java.sql.Types.BOOLEAN:
                if (value instanceof Boolean) {
                    // Agrees with mapSqlType, which reports BOOLEAN as INTEGER, so true is bound
                    // as 1 and false as 0; values of other types pass through unchanged.
                    value = ((Boolean) value) ? 1 : 0;
                }
                break;
        }
        return value;
    }

    @Override
    public int mapSqlType(int type) {
        switch (type) {
            case java.sql.Types.BOOLEAN:
                return java.sql.Types.INTEGER;
            default:
                return type;
        }
    }
    public String getTimestampType() {
        return "timestamp";
    }

    @Override
    public String getDriverClassName() {
        return "org.apache.derby.jdbc.EmbeddedDriver";
    }

    @Override
    public boolean supportsSchemas() {
        return false;
    }

    @Override
    public boolean supportsLimit() {
        return false;
    }

    @Override
    public boolean supportsBatchInsert() {
        return false;
    }

    @Override
    public boolean supportsMerge() {
        return true;
    }

    @Override
    public AbstractDialect newInstance() {
        return new DerbyDialect();
    }


    @Override
    public String buildCreateTable(SqlStatement stmt) throws Exception {
        // An auto-increment column must be a primary key and must be SMALLINT, INTEGER or BIGINT.
        // Only one such column is allowed, and it must be the only primary key column. Each broken
        // rule raises its own error.
        if (stmt.getCreate() != null) {
            ColumnDefinition idcol = null;
            int idcnt = 0;
            for (ColumnDefinition col : stmt.getCreate().getColumns()) {
                if (col.autoIncrement != null && col.autoIncrement.length() > 0) { // autoInc specified
                    if (!col.primaryKey) {
                        throw ExceptionHelper.create(406);
                    }
                    if (idcol != null) {
                        throw ExceptionHelper.create(407);
                    }
                    String t = col.dataType;
                    if (!t.equalsIgnoreCase("SMALLINT") && !t.equalsIgnoreCase("INTEGER") && !t.equalsIgnoreCase("BIGINT")) {
                        throw ExceptionHelper.create(408);
                    }
                    idcol = col;
                } else if (col.dataType.equalsIgnoreCase("DATETIME")) {
                    col.dataType = getTimestampType();
                } else if (col.dataType.equalsIgnoreCase("TEXT")) {
                    col.dataType = "CLOB";
                }

                if(col.primaryKey) {
                    ++idcnt;
                }
            }
            if (idcol != null) {
                if(idcnt > 1) {
                    throw ExceptionHelper.create(409);
                }
                // On the identity column, the identity clause takes the place of the primary key
                // flag.
                idcol.primaryKey = false;
                idcol.autoIncrement = "GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)";
            }
        }
        SqlBuilder provider = SqlBuilder.create(getScriptContext());
        provider.setOptions(getBuilderOptions());
        return provider.build(stmt.getCreate());
    }

    @Override
    public Connection connect(String url, ClassLoader cl, Properties props) throws SQLException {
        //this gets called on every connect.
        if (shutdownHookPending) {
            registerShutdownHook();
        }
        return super.connect(url, cl, props);
    }

    private void registerShutdownHook() {
        try {
            // Adding a hook that is already registered throws IllegalArgumentException, which is
            // ignored, so repeated connects keep a single registration.
            Runtime.getRuntime().addShutdownHook(ShutdownHooks.hook);
        } catch (IllegalArgumentException t) {
            //the hook is already registered
        }
    }

    @Override
    public String formatIdentifier(String col) {
        if (!StringUtil.isNullOrEmpty(col)) {
            // Quotes inside the name are escaped before it is put into the identifier format; null
            // or empty names go to the format as they are.
            col = StringUtil.escapeQuotes(col);
        }
        return String.format(this.getIdentifierFormat(), col);
    }

    @Override
    public String buildMergeStatement(String existingTable, String newTable, List<String> columnNames, int[] keyIndexes) throws Exception {
        StringBuilder matchBuilder = new StringBuilder();
        StringBuilder updateBuilder = new StringBuilder();
        StringBuilder insertBuilder = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();

        // Every column goes into the insert and value lists; key columns form the ON condition and
        // the rest form the update list. For columns id and name with key index 0, this gives ON
        // (A.id=B.id), UPDATE SET A.name=B.name and INSERT (id,name) VALUES (B.id,B.name), each
        // name quoted by quoteName.
        for(int i = 0; i < columnNames.size(); ++i) {
            String colName = columnNames.get(i);
            if(insertBuilder.length() > 0) {
                insertBuilder.append(",");
            }
            insertBuilder.append(quoteName(colName));

            boolean isKey = false;
            for(int k = 0; k < keyIndexes.length; ++k){
                if(keyIndexes[k] == i) {
                    isKey = true;
                    if(matchBuilder.length() > 0) {
                        matchBuilder.append(" AND ");
                    }
                    matchBuilder.append("A.").append(quoteName(colName)).append("=B.").append(quoteName(colName));
                }

            }
            if(!isKey) {
                if(updateBuilder.length() > 0) {
                    updateBuilder.append(",");
                }
                updateBuilder.append("A.").append(quoteName(colName)).append("=B.").append(quoteName(colName));
            }

            if(valueBuilder.length() > 0) {
                valueBuilder.append(",");
            }
            valueBuilder.append("B.").append(quoteName(colName));
        }

        // The WHEN MATCHED clause is left out when every column is a key, since SQL does not allow
        // an empty SET list.
        return "MERGE INTO " + existingTable + " AS A USING " +
                newTable + " AS B ON (" +
                matchBuilder.toString() + ")" +
                (updateBuilder.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateBuilder.toString() : "") +
                " WHEN NOT MATCHED THEN INSERT (" + insertBuilder.toString() +  ") VALUES (" + valueBuilder.toString() + ")";
    }

    @Override
    public String getVersion() throws Exception {
        return "10.11";
    }
}
