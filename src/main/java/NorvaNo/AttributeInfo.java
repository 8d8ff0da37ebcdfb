package NorvaNo;

/**
 * Names the item attribute a TypeHandler reads.
 */
public class AttributeInfo
{
  public final String name;

  public AttributeInfo(String name) {
    // The name is kept as given, without case folding or checks.
    this.name = name;
  }
}
