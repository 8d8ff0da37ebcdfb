package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes a JSON response as rows the way {@link JsonStreamWriter} does, but nested objects are
 * not flattened: every member that is an object or an array is one column holding its JSON (an
 * aggregate).
 */
public class JsonAggregateWriter extends JsonStreamWriter
{
  public JsonAggregateWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  @Override
  protected JsonStreamParser createParser() throws RSBException
  {
    // The cast holds only while the inherited parser is a JsonDataParser. With flattening off,
    // each object member stays one JSON column.
    JsonDataParser p = (JsonDataParser) super.createParser();
    p.setFlattenObjects(false);
    return p;
  }
}
