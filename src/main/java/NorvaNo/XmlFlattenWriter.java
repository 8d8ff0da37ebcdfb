package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes an XML response as flattened rows: one row per innermost repeat or sub repeat element,
 * carrying the columns of the elements around it (an outer element without inner ones still
 * gives a row).
 */
public class XmlFlattenWriter extends XmlStreamWriter
{
  public XmlFlattenWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  @Override
  protected XmlDocumentHandler createHandler() throws RSBException
  {
    XmlDocumentHandler h = super.createHandler();
    // FLATTENEDDOCUMENTS replaces the base data model, so each row is an innermost repeat or sub
    // repeat element.
    h.setDataModel("FLATTENEDDOCUMENTS");
    return h;
  }
}
