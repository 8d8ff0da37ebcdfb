/*
 * Callback contract extending BaseListener, through which status messages, values, records, binary
 * data, lists, indexes, codes, chunks, pairs, removals, labels and attributes are reported to a
 * listener.
 */
package NorvaNo;

public interface MessageListener2 extends BaseListener {
  public void notifyStatus(
      String message,
      String level);

  public void notifyValue(
      String value,
      String type,
      String param,
      String name);

  public void notifyRecord(
      String value,
      String type,
      String param,
      String id,
      String flag,
      boolean count);

  public void notifyBinary(
      String name,
      String type,
      String servFilename,
      byte[] label);

  public void notifyList(
      String label,
      String[] field,
      String sectionLine,
      boolean[] searchable);

  public void notifyIndex(
      int row);

  public void notifyCode(
      int sectionId,
      String xinet);

  public void notifyChunk(
      int level,
      long total,
      int rows,
      byte[] flag);

  public void notifyPair(
      String type,
      String name);

  public void notifyRemoved(
      int size);

  public void notifyLabel(
      int total,
      String group);

  public void notifyAttribute(
      int recordId,
      String home);
}
