package NorvaNo;

/**
 * Holds two objects side by side (a key and a value, a name and a value, a value and its
 * default), with a kind code that a subclass sets to say which sort of pair it is.
 */
public class BasicPair
{
  protected final Object first;
  protected final Object second;
  protected int kind;

  public BasicPair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  protected void setKind(int kind) {
    this.kind = kind;
  }
}
