package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes a whole JSON response as one item, flattened: every value of the document is a column
 * named by its path (a.b, items.0.name), arrays also as their JSON. Repeat elements and element
 * names do not apply.
 */
public class JsonFlattenWriter extends JsonStreamWriter
{
  public JsonFlattenWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  @Override
  protected JsonStreamParser createParser() throws RSBException
  {
    JsonDataParser p = new JsonDataParser(context);
    // No repeat elements, so the whole document makes a single row.
    p.setRepeatElements(new ArrayList<String>());
    // No limit on array elements: each one gets an indexed column.
    p.setFlattenArrays(Integer.MAX_VALUE);
    p.setFlattenObjects(true);
    p.setHandler(this);
    return p;
  }
}
