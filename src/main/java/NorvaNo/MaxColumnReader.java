package NorvaNo;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

import rssbus.RSBException;

/**
 * Wraps a result and keeps track of the largest value seen in one of its columns.
 */
public class MaxColumnReader implements Result
{
    /**
     * This is a pass-through result that records the largest value of one named column while rows
     * are read with next().
     */
    private ValueContext columnSpec;
    private Result delegate;
    private Column[] columns;
    private Object maxValue;
    private int columnIndex = -1;
    /**
     * If the column is not found, the type stays TIMESTAMP and no maximum is ever tracked.
     */
    private int columnType = Types.TIMESTAMP;

    /**
     * Creates a new instance of the {@link MaxColumnReader} class.
     */
    public MaxColumnReader(Result delegate, ValueContext columnSpec)
        throws Exception
    {
        this.delegate = delegate;
        this.columnSpec = columnSpec;

        // The index must be found before the type, because resolveColumnType reads the column at
        // that index.
        this.findColumnIndex();
        this.resolveColumnType();
    }

    @Override
    public boolean hasRows()
        throws Exception
    {
        return this.delegate.hasRows();
    }

    @Override
    public boolean next()
        throws Exception
    {
        boolean hasNext = this.delegate.next();

        // Only rows reached through next() count toward the maximum; moveTo skips the tracking.
        if ((this.columnIndex > -1) && hasNext) {
            this.updateMax(this.delegate.getValue(this.columnIndex, this.columnType));
        }

        return hasNext;
    }

    @Override
    public boolean moveTo(int i)
        throws Exception
    {
        return this.delegate.moveTo(i);
    }

    @Override
    public void close()
        throws Exception
    {
        this.delegate.close();
    }

    @Override
    public Column[] getColumns()
        throws Exception
    {
        if (this.columns == null) {
            this.columns = this.delegate.getColumns();
        }

        return this.columns;
    }

    @Override
    public Object getValue(int i)
        throws Exception
    {
        return this.delegate.getValue(i);
    }

    @Override
    public Object getValue(int i, int i2)
        throws Exception
    {
        return this.delegate.getValue(i, i2);
    }

    @Override
    public int getIndex() throws Exception
    {
        return this.delegate.getIndex();
    }

    @Override
    public int getRowCount()
        throws Exception
    {
        return this.delegate.getRowCount();
    }

    @Override
    public void setListener(ResultListener listener)
    {
        this.delegate.setListener(listener);
    }

    /**
     * Returns the largest column value seen so far.
     */
    public Object getMaxValue()
    {
        return this.maxValue;
    }

    /**
     * Determines the column's data type.
     *
     * @throws Exception If something goes wrong.
     */
    private void resolveColumnType()
        throws Exception
    {
        if (this.columnIndex > -1) {
            this.columnType = this.delegate.getColumns()[this.columnIndex].getSqlType();
        }
    }

    /**
     * Finds the column so we can get its type and value.
     *
     * @throws Exception If something goes wrong.
     */
    private void findColumnIndex()
        throws Exception
    {
        Column[] cols = this.delegate.getColumns();

        for (int i = 0; i < cols.length; i++) {
            // A column matches on its alias if one is set, otherwise on its name, ignoring case;
            // the first match wins.
            if ((cols[i].getAlias() != null) &&
                    StringUtil.equalsIgnoreCase(this.columnSpec.columnName,
                        cols[i].getAlias())) {
                this.columnIndex = i;
                break;
            } else if (StringUtil.equalsIgnoreCase(this.columnSpec.columnName, cols[i].getName())) {
                this.columnIndex = i;
                break;
            }
        }
    }

    /**
     * Checks to see if the column value should be used as the new maximum.
     *
     * @param columnValue The value of the current row.  If this value is greater than the maximum we keep
     * that value.
     *
     * @throws RSBException If the value cannot be converted.
     */
    private void updateMax(Object columnValue)
        throws RSBException
    {
        // Null values never change the maximum.
        if (columnValue == null) {
            return;
        }

        // DATE values and any Timestamp are wrapped so the comparisons below can cast them.
        if (this.columnType == Types.DATE) {
            columnValue = new Clock((Date) columnValue);
        } else if (columnValue instanceof Timestamp) {
            columnValue = new TimestampValue((Timestamp) columnValue);
        }

        // initialize
        if (this.maxValue == null) {
            this.maxValue = columnValue;
            return;
        }

        if (this.columnType == Types.TIMESTAMP) {
            TimestampValue cur = (TimestampValue) columnValue;

            if (cur.compareTo((TimestampValue) this.maxValue) > 0) {
                this.maxValue = columnValue;
            }
        } else if (this.columnType == Types.DATE) {
            Clock cur = (Clock) columnValue;

            if (cur.compareTo((Clock) this.maxValue) > 0) {
                this.maxValue = columnValue;
            }
        } else if (this.columnType == Types.BIGINT) {
            if (((Long) columnValue).longValue() > ((Long) this.maxValue).longValue()) {
                this.maxValue = columnValue;
            }
        } else if (this.columnType == Types.INTEGER) {
            if (((Integer) columnValue).intValue() > ((Integer) this.maxValue).intValue()) {
                this.maxValue = columnValue;
            }
        } else if (this.columnType == Types.VARCHAR) {
            String cur = (String) columnValue;
            String prev = (String) this.maxValue;

            // Hex strings are compared by length first and as text when both have the same length,
            // so "0x0A" beats "0x09" and "0x100" replaces "0x09".
            if (cur.startsWith("0x") && prev.startsWith("0x")) {
                if ((cur.length() > prev.length()) ||
                        ((cur.length() == prev.length()) && (cur.compareTo(prev) > 0))) {
                    this.maxValue = columnValue;
                }
            } else if (StringUtil.isInteger(cur) && StringUtil.isInteger(prev)) {
                if (StringUtil.toLong(cur, Long.MIN_VALUE) > StringUtil.toLong(prev, Long.MIN_VALUE)) {
                    this.maxValue = columnValue;
                }
            }
        }
    }
}
