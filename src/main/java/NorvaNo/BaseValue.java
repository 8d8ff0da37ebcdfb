package NorvaNo;

/**
 * Base of small value objects that copy themselves: clone() gives a field-by-field copy. A value
 * that holds text as bytes names their charset and encoding; the base names none (null).
 */
public class BaseValue implements Cloneable
{
  /** Shared empty data for values that hold no bytes yet. */
  public static final byte[] EMPTY_BYTES = new byte[0];

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public String getCharset() {
    return null;
  }

  public String getEncoding() {
    return null;
  }
}
