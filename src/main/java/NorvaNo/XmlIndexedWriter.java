package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes an XML response as rows the way {@link XmlStreamWriter} does, and elements that repeat
 * inside a row also give every occurrence as an indexed column of its own (item.1, item.2 ...).
 */
public class XmlIndexedWriter extends XmlStreamWriter
{
  public XmlIndexedWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  @Override
  protected XmlDocumentHandler createHandler() throws RSBException
  {
    XmlDocumentHandler h = super.createHandler();
    // Integer.MAX_VALUE sets no practical cap, so every occurrence of a repeating element gets its
    // own indexed column.
    h.setFlattenArrays(Integer.MAX_VALUE);
    return h;
  }
}
