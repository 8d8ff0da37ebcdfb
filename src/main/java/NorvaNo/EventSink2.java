/*
 * A logging sink contract. It offers write methods of varying detail: entries and warnings with a
 * code, messages, notices and errors without one, name/value fields and records, bare lines, and
 * flush.
 */
package NorvaNo;

public abstract interface EventSink2
{
  public abstract void writeEntry(String category, String name, int code, String message);
  
  public abstract void writeMessage(String category, String name, String message);
  
  public abstract void flush();
  
  public abstract void writeWarning(String category, String name, int code, String message);
  
  public abstract void writeCode(int code, String message);
  
  public abstract void writeField(String name, String value);
  
  public abstract void writeRecord(String category, String name, String value, String message);
  
  public abstract void writeNotice(String category, String name, String message);
  
  public abstract void writeError(String category, String name, String message);
  
  public abstract void writeLine(String text);
  
  public abstract void writeDetail(String category, String name, String value, String message);
  
  /**
   * The widest variant, carrying level, code, source, value and flags alongside category, name and
   * message.
   */
  public abstract void writeFullEntry(int level, String category, int code, String name, String source, String value, String message, int flags);
}
