/*
 * Declares a logging sink: leveled messages, adding, removing and updating categories, level and
 * target settings, clearing and flushing.
 */
package NorvaNo;

public interface MessageSink3
{
  public abstract void log(int level, String message);
  public abstract void add(String category);
  public abstract void remove(String category);
  public abstract void update(String category);
  public abstract void setLevel(String logLevel);
  public abstract void setTarget(String value);
  public abstract void clear();
  public abstract void flush();
}
