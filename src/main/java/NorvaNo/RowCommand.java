package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * One row for a row writer ({@link DelimitedRowWriter}) to write: an inserted row with its
 * column names, or a row of the existing file that an update or delete passes through.
 * Built with {@link Builder}; the lists given to the builder are copied.
 */
public class RowCommand
{
    /** What the command does with its row. */
    public enum Operation
    {
        INSERT, UPDATE, DELETE
    }

    /**
     * The defaults describe an insert with no columns, no values and no key column.
     */
    private Operation operation = Operation.INSERT;
    private boolean finalRow;
    private List<String> columns = new ArrayList<String>();
    /**
     * Unlike the other lists this stays null unless set, so null marks a command that only ends
     * the write.
     */
    private List<String> values;
    private int valueOffset;
    /**
     * -1 means no key column, and getKey then returns null.
     */
    private int keyIndex = -1;
    private List<String> row = new ArrayList<String>();
    private List<String> defaults = new ArrayList<String>();
    /**
     * These are parallel lists: the name at each index belongs to the value at the same index.
     */
    private final List<String> changedNames = new ArrayList<String>();
    private final List<String> changedValues = new ArrayList<String>();

    private RowCommand()
    {
    }

    public Operation getOperation()
    {
        return operation;
    }

    /** True for the last row of a write: the writer flushes after it. */
    public boolean isFinalRow()
    {
        return finalRow;
    }

    /** The column names of an inserted row. */
    public List<String> getColumns()
    {
        return columns;
    }

    /**
     * The values of an inserted row, in the order of the columns; a null value stands for the
     * column's name (a header line). Null when the command only ends the write.
     */
    public List<String> getValues()
    {
        return values;
    }

    /** Values before this position are not written (a generated row number column). */
    public int getValueOffset()
    {
        return valueOffset;
    }

    /** Position of the key column in the row. */
    public int getKeyIndex()
    {
        return keyIndex;
    }

    /** The values of the existing row that an update or delete passes. */
    public List<String> getRow()
    {
        return row;
    }

    /** The key values of the rows an update or delete is about. */
    public List<String> getDefaults()
    {
        return defaults;
    }

    /** The row's values after an update, in column order; empty when none were set. */
    public List<String> getColumnValues()
    {
        return changedValues;
    }

    /** The column names of {@link #getColumnValues()}. */
    public List<String> getColumnValueNames()
    {
        return changedNames;
    }

    /** The key value of the row, or null when the row has no value at the key position. */
    public String getKey()
    {
        // A negative or out-of-range key position gives null rather than throwing.
        if (keyIndex < 0 || row == null || keyIndex >= row.size())
        {
            return null;
        }
        return row.get(keyIndex);
    }

    /** True when the row's key is one of the given key values (compared without case). */
    public boolean isTargeted()
    {
        String key = getKey();
        // A row without a key is never targeted.
        if (key == null || defaults == null)
        {
            return false;
        }
        for (String d : defaults)
        {
            // Null entries among the key values never match.
            if (d != null && d.equalsIgnoreCase(key))
            {
                return true;
            }
        }
        return false;
    }

    /** Builds a {@link RowCommand}; every setter returns the builder. */
    public static class Builder
    {
        /**
         * build returns this same instance, so calling a setter after build changes the command
         * already handed out.
         */
        private final RowCommand command = new RowCommand();

        private Builder()
        {
        }

        public static Builder create()
        {
            return new Builder();
        }

        public Builder setOperation(Operation operation)
        {
            command.operation = operation;
            return this;
        }

        public Builder setFinalRow(boolean finalRow)
        {
            command.finalRow = finalRow;
            return this;
        }

        public Builder setColumns(List<String> columns)
        {
            // The list is copied, so later changes to the caller's list do not reach the command.
            // Null gives an empty list.
            command.columns = columns == null ? new ArrayList<String>() : new ArrayList<String>(columns);
            return this;
        }

        public Builder setValues(List<String> values)
        {
            // Unlike the other setters, null stays null here.
            command.values = values == null ? null : new ArrayList<String>(values);
            return this;
        }

        public Builder setValueOffset(int offset)
        {
            // A negative offset clamps to 0, meaning every value is written.
            command.valueOffset = Math.max(0, offset);
            return this;
        }

        public Builder setKeyIndex(int keyIndex)
        {
            // This is not checked against the row's length; getKey guards the range.
            command.keyIndex = keyIndex;
            return this;
        }

        public Builder setRow(List<String> row)
        {
            command.row = row == null ? new ArrayList<String>() : new ArrayList<String>(row);
            return this;
        }

        public Builder setDefaults(List<String> defaults)
        {
            command.defaults = defaults == null ? new ArrayList<String>() : new ArrayList<String>(defaults);
            return this;
        }

        /** Sets the value of a column of the updated row; columns keep the order they are set in. */
        public Builder setColumnValue(String column, String value)
        {
            // Names are not merged, so setting the same column twice adds it twice.
            command.changedNames.add(column);
            command.changedValues.add(value);
            return this;
        }

        public RowCommand build()
        {
            return command;
        }
    }
}
