/*
 * Callback interface, extending BaseEventSink, through which results are delivered as add, remove
 * and replace calls. Most row calls name a result type and a table and pass a direction flag plus
 * parallel flag and width arrays. Calls come in matched pairs for adding and removing the same
 * kind of entry.
 */
package NorvaNo;

public interface ResultSink extends BaseEventSink
{
    /**
     * Int entries are keyed by name and parentId; removeInt takes the same three values as
     * appendInt.
     */
    public void appendInt(String name, int parentId, String value);
    
    public void appendIntPair(String name, int parentId, String value, String value2);
    public void removeInt(String name, int parentId, String value);
    
    public void addStrings(String table, String column, String parentTable, String[] values);
    
    public void addFlagged(String resultType, String flag, String table, boolean dir, int[] flags, String[] widths);
    
    /**
     * addBoolRow, removeBoolRow and replaceBoolRow take identical parameters.
     */
    public void addBoolRow(String resultType, String table, boolean dir, int[] flags, String[] widths);
    
    public void addFullRow(String resultType, String table, String screenName, boolean dir, String[] flagKeys, String[] data, int[] flags, String[] widths);
    
    public void removeBoolRow(String resultType, String table, boolean dir, int[] flags, String[] widths);
    
    public void replaceBoolRow(String resultType, String table, boolean dir, int[] flags, String[] widths);
    
    public void addLongRow(String resultType, String table, long order, boolean dir, String[] item, int[] flags, String[] widths);

    /**
     * addStringRow and removeStringRow share one parameter list of flag, key and value arrays.
     */
    public void addStringRow(String resultType, String table, boolean dir, String[] flag, int[] keys, String[] values);

    public void removeStringRow(String resultType, String table, boolean dir, String[] flag, int[] keys, String[] values);

    public void removeKeyedRow(String resultType, String table, String parentTable, boolean dir, int[] item, String[] flag);

    public void addFlaggedRow(String resultType, String table, long id, boolean dir, boolean flag, boolean exists, String[] item, int[] flags, String[] widths);

    public void addDetailedRow(String resultType, String table, int id, String code, String value, String[] item, String[] flag, boolean[] flags);

    /**
     * addName and removeName register and drop a result type by name alone.
     */
    public void addName(String resultType);

    public void removeName(String resultType);

    public void addFlagArray(String resultType, int id, boolean[] option);
    
    public void addTyped(String resultType, String table, int id);
    
    public void addBlob(String resultType, String table, int id, long number, byte[] data);
    
    public void addNumbered(String table, String column, int id, int number, String value);
}
