/*
 * Declares the callbacks that a status receiver must implement on top of BaseStatusSink. Object
 * events take an integer object type and a name, in plain, action, start and end variants.
 * Message, warning, error and info callbacks each take a single description. The remaining
 * callbacks take various strings, integers and byte or boolean arrays. Every method returns void,
 * so no callback hands a result back to its caller.
 */
package NorvaNo;

public abstract interface StatusSink extends BaseStatusSink {
    public abstract void onObject(int objectType, String name);

    public abstract void onObjectAction(String action, int objectType, String name);

    public abstract void onObjectStart(int objectType, String name);

    public abstract void onObjectEnd(int objectType, String name);

    public abstract void onMessage(String description);

    public abstract void onData(String allowedHeaders, byte[] returnTypes, boolean preferredHeaders);

    public abstract void onWarning(String description);

    public abstract void onColumn(String filePath, String columnName, String table, int maxRows, String columnList,
                           int nullFlags, boolean[] systemFlags);

    public abstract void onBinaryValue(String dataTypeList, String numberFormat, byte[] fieldTypes, boolean[] specialRows);

    public abstract void onBinary(String fileName, String lineNumber, byte[] missingValueFlags);

    public abstract void onError(String description);

    public abstract void onDateTime(String trueValue, int precision, int inputFormat, int decimalDigits, int rowCount,
                           int startRow, int endRow, int offset, boolean[] specialRows);

    public abstract void onInfo(String description);
}
