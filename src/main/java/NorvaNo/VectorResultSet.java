/*
 * Result set over rows held in memory as a Vector of Vectors, with one inner Vector per row
 * indexed by column. A cursor starts before the first row, and next and previous move it. getValue
 * reads the cell at the cursor, converting it to a requested type through the per-column
 * converters. A failed conversion is either logged and turned into null or rethrown, depending on
 * ignoresConversionErrors. When hideValues is set, the value is left out of the messages. The
 * second constructor starts with no columns and no rows, only a row limit.
 */
package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;

public class VectorResultSet extends ResultSetBase {
    private Vector<Vector> rows;
    /**
     * -1 means the cursor sits before the first row.
     */
    private int row = -1;
    /**
     * -1 unless a limit is given; here it is only stored and reported.
     */
    private int maxRows = -1;

    public VectorResultSet(HttpConnection tunnel, Column[] columns, Vector<Vector> values) {
        super(tunnel, null);

        this.columns = columns;
        rows = values;
    }

    public VectorResultSet(HttpConnection tunnel, int maxRows) {
        super(tunnel, null);

        columns = new Column[0];
        this.maxRows = maxRows;
    }

    public void refresh() throws Exception {
        initialize();
    }

    @Override
    public int getRowCount() {
        if (rows == null)
            return 0;
        return rows.size();
    }

    @Override
    public boolean previous() throws Exception {
        if (row == 0)
            return false;

        row--;
        return true;
    }

    @Override
    public boolean next() throws Exception {
        if (rows == null)
            return false;

        // The cursor stops at the last index. With 3 rows it moves -1, 0, 1, 2, and the fourth
        // call returns false without moving.
        if (row == rows.size() - 1)
            return false;

        row++;

        return true;
    }

    @Override
    public boolean hasRecord(int recNo) throws Exception {
        return (recNo >= 0 && recNo < row);
    }

    @Override
    public void close() throws Exception {
        // With keepOpen set, close leaves the rows and the cursor untouched.
        if (keepOpen == false) {
            row = -1;
            rows = null;
            super.close();
        }
    }

    @Override
    public Column[] getColumns() throws Exception {
        return columns;
    }

    @Override
    public Object getValue(int idx) throws Exception {
        // -99 means no target type, so the raw cell value is returned unconverted.
        return convertValue(idx, -99, -1);
    }

    @Override
    public Object getValue(int idx, int type) throws Exception {
        return convertValue(idx, type, -1);
    }

    @Override
    public int getColumnCount() {
        if (rows == null || rows.isEmpty())
            return 0;
        // Reports the width of the current row. Before the first row, the first row's width is used.
        return (rows.get(row < 0 ? 0 : row)).size();
    }

    @Override
    public int getMaxRows() throws Exception {
        return maxRows;
    }

    @Override
    public void setListener(ResultListener listener) {
    }

    @Override
    public int getRow() throws Exception {
        return row;
    }

    public void setRowLimit(int maxRows) {
        this.maxRows = maxRows;
    }


    private Object convertValue(int idx, int targetMetadataType, int sizeLimit) throws Exception {
        if (rows == null)
            return null;

        Object value = (rows.get(row)).get(idx);

        if (value == null)
            return value;

        Column col = columns[idx];

        // The value is returned as is when no conversion is requested or the target already
        // matches the column type.
        if (targetMetadataType == -99 || targetMetadataType == columns[idx].getDataType())
            return value;

        switch (targetMetadataType) {
            case 2:
            case 3:
            case 6:
            case 8: {
                // For these target types an unset limit of -1 is taken from the column's scale.
                if (sizeLimit == -1)
                    sizeLimit = col.getScale();
                break;
            }
            default: {
                break;
            }
        }

        try {
            // For a column flagged IsUnsigned, the target becomes the unsigned counterpart of the
            // column type when it is compatible with that counterpart.
            if (StringUtil.toBoolean(col.getProperty("IsUnsigned"), false)) {
                int targetIsUnsignedType = TypeMapper.unsignedTypeOf(col.getDataType());
                if (targetMetadataType == col.getDataType() || TypeCompatibility.isCompatible(targetMetadataType, targetIsUnsignedType))
                    targetMetadataType = targetIsUnsignedType;
            }

            // Every value is converted from its string form, whatever its stored type.
            return this.converters[idx].convert(String.valueOf(value), targetMetadataType, sizeLimit);

        } catch (Exception ex) {
            String oValStr = String.valueOf(value);
            StringBuilder failInfo = new StringBuilder();

            if (hideValues)
                failInfo.append("Error obtaining value for column '" + col.getName() + "'. ");
            else
                failInfo.append("Error obtaining value '" + oValStr + "' for column '" + col.getName() + "'. ");

            failInfo.append("Failed to convert  to datatype: '" + IdentifierUtil.typeName(targetMetadataType) + "'. The original datatype of the column is: '" + IdentifierUtil.typeName(col.getDataType()) + "'.");

            if (!hideValues)
                failInfo.append(" Original Exception: " + StringUtil.getMessage(ex));

            // When errors are ignored for this target, the failure is logged if a logger exists
            // and null is returned. Otherwise an RSBException is thrown, and the cause is attached
            // only when values may be shown, matching the message.
            if (ignoresConversionErrors(targetMetadataType)) {
                if (logger != null)
                    logger.log(0, LogCategory.DATA, failInfo.toString());
                value = null;
            } else {
                if (hideValues)
                    throw new RSBException("ValueResultSet", failInfo.toString());
                else
                    throw new RSBException("ValueResultSet", failInfo.toString(), ex);
            }
        }
        return value;
    }
}
