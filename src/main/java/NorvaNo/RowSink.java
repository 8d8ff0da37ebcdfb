/*
 * Callback contract receiving row values by column name or index, as text or bytes, plus column
 * entries.
 */
package NorvaNo;

public interface RowSink {

  void addRow(String columnName, String rowNum, String value, String history);

  void addRowBytes(String columnName, String rowNum, String historyId, byte[] value);

  void addIndexed(int columnIndex, String rowNum, String value);

  void addColumn(int columnIndex, String value);
}
