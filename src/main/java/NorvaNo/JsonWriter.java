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
  /** The request whose response this is, when the request links itself (see HttpAuthRequest). */
  private RestRequestBase request;

  public JsonWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  public JsonWriter(RSBContext ctx, boolean doBegin) throws RSBException
  {
    super(ctx, doBegin);
  }

  /** Links the writer to the request whose response it writes: a failure to read the JSON names its URL. */
  public void setRequest(RestRequestBase request)
  {
    this.request = request;
  }

  @Override
  public void begin() throws RSBException
  {
    super.begin();
    // A fresh buffer is made for each response, after the parser is made by super.begin.
    text = new StringBuilder();
  }

  @Override
  public void writeChars(char[] chars, int start, int len) throws Exception
  {
    // Nothing is parsed here. The whole response is held in memory until finish.
    text.append(chars, start, len);
  }

  @Override
  public void finish() throws RSBException
  {
    if (error != null)
    {
      throw error;
    }
    try
    {
      parser.parse(text.toString());
    }
    catch (RSBException e)
    {
      if (request == null || request.requestConfig == null) throw e;
      // The URL is passed through sanitizeUrl before it goes into the message. The code and the
      // cause are kept.
      throw new RSBException(e.getCode(), e.getMessage() + " (the response of " + UrlUtils.sanitizeUrl(request.requestConfig.getUrl()) + ")", e);
    }
    // The buffer is emptied only after a successful parse.
    text.setLength(0);
  }
}
