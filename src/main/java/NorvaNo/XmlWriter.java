package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes an XML response as rows, read as one document when it is complete: the XML reader
 * always takes whole documents, so this is {@link XmlStreamWriter} under the format XML.
 */
public class XmlWriter extends XmlStreamWriter
{
  public XmlWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }
}
