package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes a JSON response as rows once it is complete: the text is kept until finish, then read
 * as one document the way {@link JsonStreamWriter} reads it.
 */
public class JsonWriter extends JsonStreamWriter
{
  private StringBuilder text;

  public JsonWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  public JsonWriter(RSBContext ctx, boolean doBegin) throws RSBException
  {
    super(ctx, doBegin);
  }

  @Override
  public void begin() throws RSBException
  {
    super.begin();
    text = new StringBuilder();
  }

  @Override
  public void writeChars(char[] chars, int start, int len) throws Exception
  {
    text.append(chars, start, len);
  }

  @Override
  public void finish() throws RSBException
  {
    if (error != null)
    {
      throw error;
    }
    parser.parse(text.toString());
    text.setLength(0);
  }
}
