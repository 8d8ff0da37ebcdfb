package NorvaNo;

/**
 * Something kept between calls (in a state store) that holds a resource to give back when it is
 * dropped, such as a running iterator.
 */
public interface Closeable
{
  /**
   * May throw any exception; whoever drops the value must handle the failure.
   */
  void close() throws Exception;
}
