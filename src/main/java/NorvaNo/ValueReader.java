package NorvaNo;

/**
 * Source of one typed value for a TypeHandler.
 */
public interface ValueReader
{
  /**
   * The value as a long.
   */
  long readLong();
}
