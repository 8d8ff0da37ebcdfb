package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes a JSON response as rows the way {@link JsonStreamWriter} does, and with the elements of
 * every array as indexed columns of their own besides the array's JSON (tags.0, tags.1,
 * items.0.name ...).
 */
public class JsonIndexedWriter extends JsonStreamWriter
{
  public JsonIndexedWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  @Override
  protected JsonStreamParser createParser() throws RSBException
  {
    JsonDataParser p = (JsonDataParser) super.createParser();
    // Keeps the base parser's settings and only lifts the limit on indexed array elements.
    p.setFlattenArrays(Integer.MAX_VALUE);
    return p;
  }
}
