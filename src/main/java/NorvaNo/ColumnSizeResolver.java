/*
 * Works out a column's size from a metadata row. It reads DataType, DisplaySize and
 * NumericPrecision when those columns are present, then picks either the precision or the display
 * size based on the type code. resolveExpression reports the result type; it is built once per
 * instance and then cached.
 */
package NorvaNo;

class ColumnSizeResolver
extends SqlExpression {
    private ColumnType cachedInfo;

    @Override
    public Object evaluate(ExecutionContext column, Result columnData) throws Exception {
        // These defaults apply when a column is absent; for example, with no DataType and no
        // DisplaySize, code 12 falls in the second group and 2000 is returned.
        int dataType = 12;
        int dSize = 2000;
        int pSize = 0;
        Object size = null;

        ColumnList columns = new ColumnList(columnData.getColumns());
        int index = columns.indexOf("DataType", null);
        if (index > -1) {
            dataType = (Integer) columnData.getValue(index, 4);
        }
        index = columns.indexOf("DisplaySize", null);
        if (index > -1) {
            dSize = StringUtil.toInt((String)columnData.getValue(index, 12), -1);
        }
        index = columns.indexOf("NumericPrecision", null);
        if (index > -1) {
            pSize = StringUtil.toInt((String)columnData.getValue(index, 12), -1);
        }

        // A negative display size, such as the -1 passed to StringUtil.toInt as its fallback,
        // skips the switch and returns null.
        if (dSize > -1) {
            switch (dataType) {
                // These codes return NumericPrecision, or 0 when that column is absent; every
                // other code, listed or default, returns DisplaySize.
                case -6: 
                case -5: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 8: {
                    size = new Integer(pSize);
                    break;
                }
                case -4: 
                case -3: 
                case -2: 
                case 12: 
                case 16: 
                case 91: 
                case 92: 
                case 93: 
                case 1111: 
                case 2000: 
                case 2004: {
                    size = new Integer(dSize);
                    break;
                }
                default: {
                    size = new Integer(dSize);
                }
            }
        }
        return size;
    }

    @Override
    public ColumnType resolveExpression(ExecutionContext column) throws Exception {
        if (this.cachedInfo == null) {
            int[] vals = IdentifierUtil.resolveTypeInfo(column.getTypeSystem(), 4, null, null, null, false);
            this.cachedInfo = new ColumnType(4, vals[0], vals[1], vals[2]);
        }
        return this.cachedInfo;
    }
}
