package NorvaNo;

/**
 * Minimal logging sink taking a numeric level and a message.
 */
public interface Logger2{
  public void log(int logLevel, String message);
}
