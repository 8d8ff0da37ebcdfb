package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes an XML response as rows the way {@link XmlStreamWriter} does, and a found column whose
 * element repeats in any row is an aggregate (the markup of every occurrence) in all rows.
 */
public class XmlAggregateWriter extends XmlStreamWriter
{
  public XmlAggregateWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  @Override
  protected XmlDocumentHandler createHandler() throws RSBException
  {
    XmlDocumentHandler h = super.createHandler();
    // The only change from XmlStreamWriter; set before the handler is returned, so it holds from
    // the first element.
    h.setIdentifyAggregates(true);
    return h;
  }
}
