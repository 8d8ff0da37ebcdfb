package NorvaNo;

/**
 * Base of the XML values that can be copied with clone (XmlAttribute, XmlNode).
 */
public abstract class XmlAttributeBase implements Cloneable
{
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Object.clone copies fields only; objects they refer to are shared with the copy.
    return super.clone();
  }
}
