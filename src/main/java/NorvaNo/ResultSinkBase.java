/*
 * Callback contract for receiving a result. begin gets the column count, and end gets a return
 * code. Between them come text, flags, data blocks, entries, chunks, records, progress and debug
 * notes, and warn reports non-fatal problems.
 */
package NorvaNo;

public interface ResultSinkBase
{
  void begin(int numCols);
  void addInfo(String text, String type);
  void addText(int num, String text);
  void addFlags(int num, int subToken, boolean[] flags);
  void addDetail(String text, String about);
  void addNamed(int num, String text, String about);
  void addData(byte[] data, String text, String about, String other, boolean[] flags);
  void addEntry(int num, String label, String name, long subToken, String value, String extra, String labelName);
  void addChunk(int num, long chunk, int token, byte[] data);
  void addRecord(String text, String other, String alias, long data, String modified, String value, String num, String label, String flags, boolean hasValue, boolean indexed);
  void addProgress(int num, long token, long count, int total);
  void addDebug(String text, String action);
  void end(int ret);
  void warn(String text);
}
