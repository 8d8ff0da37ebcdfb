package NorvaNo;

/**
 * Minimal logging sink taking a numeric level and a message, optionally with its category.
 */
public interface Logger2{
  public void log(int logLevel, String message);

  public void log(int logLevel, LogCategory category, String message);
}
