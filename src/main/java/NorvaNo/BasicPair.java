package NorvaNo;

/**
 * Holds two objects side by side.
 */
public class BasicPair
{
  protected final Object first;
  protected final Object second;

  public BasicPair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
