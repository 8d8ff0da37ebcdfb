/*
 * Callbacks that receive raw data, header columns, named values, default flags and an index.
 */
package NorvaNo;

public interface ValueSink2 {

  public void onData(byte[] chars, String textValue, long size, int length);
  public void onColumns(String[] headerColumns, boolean[] headerFlags);
  public void onValues(String name, int count, int i, String value, boolean[] valueFlags);
  public void onFlags(int defaultFlags, boolean[] columns);
  public void onIndex(int index3);
}
