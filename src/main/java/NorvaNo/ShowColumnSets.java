/*
 * Holds the column layouts of SHOW statement results as ColumnBinding arrays. Each binding pairs
 * the attribute a row item stores a value under with the label the result column shows, a source
 * name and a JDBC type. Fixed layouts are shared static arrays. columnListing, tableListing,
 * singleColumn and fromResult build a new array on each call, for layouts that depend on FULL, on
 * a caller-given name or on another result's columns.
 */
package NorvaNo;

import java.sql.Types;

/**
 * The columns of the results of the SHOW statements: for each, the attribute that holds the
 * values in the row items and the label the result shows.
 */
final class ShowColumnSets {
    /**
     * Only static members are present, and the private constructor keeps the class from being
     * instantiated.
     */
    private ShowColumnSets() {
    }

    /**
     * Text columns use the attribute name as the source name too, typed VARCHAR; number builds the
     * same binding with BIGINT.
     */
    private static ColumnBinding text(String name, String label) {
        return new ColumnBinding(name, label, name, Types.VARCHAR);
    }

    private static ColumnBinding number(String name, String label) {
        return new ColumnBinding(name, label, name, Types.BIGINT);
    }

    /**
     * Attribute names are upper case while labels follow the SHOW output spelling, for example
     * attribute MAXLEN shown as Maxlen.
     */
    static final ColumnBinding[] charsetColumns = {
        text("CHARSET", "Charset"), text("DESCRIPTION", "Description"), text("DEFAULT_COLLATION", "Default collation"),
        number("MAXLEN", "Maxlen")};

    static final ColumnBinding[] collationColumns = {
        text("COLLATION", "Collation"), text("CHARSET", "Charset"), number("ID", "Id"), text("DEFAULT", "Default"),
        text("COMPILED", "Compiled"), number("SORTLEN", "Sortlen")};

    /**
     * Attribute and label are identical here, including the space in Create Table.
     */
    static final ColumnBinding[] createTableColumns = {text("Table", "Table"), text("Create Table", "Create Table")};

    /**
     * Nine columns, of which NON_UNIQUE and SEQ_IN_INDEX are the numeric ones.
     */
    static final ColumnBinding[] keyColumns = {
        text("TABLE", "Table"), number("NON_UNIQUE", "Non_unique"), text("KEY_NAME", "Key_name"),
        number("SEQ_IN_INDEX", "Seq_in_index"), text("COLUMN_NAME", "Column_name"), text("NULL", "Null"),
        text("INDEX_TYPE", "Index_type"), text("COMMENT", "Comment"), text("INDEX_COMMENT", "Index_comment")};

    /** The columns of SHOW PROCEDURE STATUS, each read from a column of INFORMATION_SCHEMA.ROUTINES. */
    static final ColumnBinding[] routineStatusColumns = {
        new ColumnBinding("Db", "Db", "ROUTINE_SCHEMA", Types.VARCHAR),
        new ColumnBinding("Name", "Name", "ROUTINE_NAME", Types.VARCHAR),
        new ColumnBinding("Type", "Type", "ROUTINE_TYPE", Types.VARCHAR),
        new ColumnBinding("Definer", "Definer", "DEFINER", Types.VARCHAR),
        new ColumnBinding("Modified", "Modified", "LAST_ALTERED", Types.VARCHAR),
        new ColumnBinding("Created", "Created", "CREATED", Types.VARCHAR),
        new ColumnBinding("Security_type", "Security_type", "SECURITY_TYPE", Types.VARCHAR),
        new ColumnBinding("Comment", "Comment", "ROUTINE_COMMENT", Types.VARCHAR),
        new ColumnBinding("character_set_client", "character_set_client", "CHARACTER_SET_CLIENT", Types.VARCHAR),
        new ColumnBinding("collation_connection", "collation_connection", "COLLATION_CONNECTION", Types.VARCHAR),
        new ColumnBinding("Database Collation", "Database Collation", "DATABASE_COLLATION", Types.VARCHAR)};

    /**
     * Status and variables share one two-column layout of name and value, kept as separate arrays.
     */
    static final ColumnBinding[] statusColumns = {text("VARIABLE_NAME", "Variable_name"), text("VALUE", "Value")};

    static final ColumnBinding[] variableColumns = {text("VARIABLE_NAME", "Variable_name"), text("VALUE", "Value")};

    static final ColumnBinding[] pluginColumns = {
        text("Name", "Name"), text("Status", "Status"), text("Type", "Type"), text("License", "License")};

    /**
     * Id and Time are BIGINT; all other process list columns are text.
     */
    static final ColumnBinding[] processlistColumns = {
        number("Id", "Id"), text("User", "User"), text("Host", "Host"), text("db", "db"), text("Command", "Command"),
        number("Time", "Time"), text("State", "State"), text("Info", "Info")};

    /**
     * Sizes and counts are BIGINT, while the three time columns stay VARCHAR.
     */
    static final ColumnBinding[] tableStatusColumns = {
        text("NAME", "Name"), text("ENGINE", "Engine"), number("VERSION", "Version"), text("ROW_FORMAT", "Row_format"),
        number("ROWS", "Rows"), number("AVG_ROW_LENGTH", "Avg_row_length"), number("DATA_LENGTH", "Data_length"),
        number("MAX_DATA_LENGTH", "Max_data_length"), number("INDEX_LENGTH", "Index_length"),
        number("DATA_FREE", "Data_free"), number("AUTO_INCREMENT", "Auto_increment"), text("CREATE_TIME", "Create_time"),
        text("UPDATE_TIME", "Update_time"), text("CHECK_TIME", "Check_time"), text("COLLATION", "Collation"),
        number("CHECKSUM", "Checksum"), text("CREATE_OPTIONS", "Create_options"), text("COMMENT", "Comment")};

    /**
     * Code is the only numeric column.
     */
    static final ColumnBinding[] warningColumns = {text("Level", "Level"), number("Code", "Code"), text("Message", "Message")};

    /** SHOW [FULL] COLUMNS: Field, Type, [Collation,] Null, Key, Default, Extra[, Privileges, Comment]. */
    static ColumnBinding[] columnListing(boolean full) {
        // FULL gives nine columns, adding Collation after Type and Privileges and Comment at the
        // end; without it there are six.
        if (full) {
            return new ColumnBinding[] {
                text("FIELD", "Field"), text("TYPE", "Type"), text("COLLATION", "Collation"), text("NULL", "Null"),
                text("KEY", "Key"), text("DEFAULT", "Default"), text("EXTRA", "Extra"), text("PRIVILEGES", "Privileges"),
                text("COMMENT", "Comment")};
        }
        return new ColumnBinding[] {
            text("FIELD", "Field"), text("TYPE", "Type"), text("NULL", "Null"), text("KEY", "Key"),
            text("DEFAULT", "Default"), text("EXTRA", "Extra")};
    }

    /** SHOW [FULL] TABLES: the table names under the label, and with FULL the Table_type. */
    static ColumnBinding[] tableListing(boolean full, String attribute, String name, String label) {
        // Unlike the fixed sets, attribute and source name differ here: tableListing(false, "T",
        // "TABLE_NAME", "Tables_in_db") yields one column read from TABLE_NAME, stored under T and
        // labeled Tables_in_db.
        ColumnBinding names = new ColumnBinding(attribute, label, name, Types.VARCHAR);
        if (full) {
            // With FULL a Table_type text column follows the names.
            return new ColumnBinding[] {names, text("TABLE_TYPE", "Table_type")};
        }
        return new ColumnBinding[] {names};
    }

    /** One text column. */
    static ColumnBinding[] singleColumn(String name, String label, String sourceName, int sessionFlags) {
        // The column is always typed as text, whatever the source holds.
        return new ColumnBinding[] {new ColumnBinding(name, label, sourceName, Types.VARCHAR)};
    }

    /** The columns of a result, each labeled with its name (or alias). */
    static ColumnBinding[] fromResult(Result result, int sessionFlags) throws Exception {
        Column[] columns = result.getColumns();
        // A null column list gives an empty binding array rather than an error.
        ColumnBinding[] out = new ColumnBinding[columns == null ? 0 : columns.length];
        for (int i = 0; i < out.length; i++) {
            // getName serves as both attribute and source name, getColumnName as the label, and
            // the column's own data type is kept.
            out[i] = new ColumnBinding(columns[i].getName(), columns[i].getColumnName(), columns[i].getName(),
                                       columns[i].getDataType());
        }
        return out;
    }
}
