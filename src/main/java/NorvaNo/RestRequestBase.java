package NorvaNo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * An HTTP request of an operation whose response body goes to an output writer (see
 * {@link OutputWriter}), which turns it into the operation's rows. execute(url) runs the steps
 * a subclass may change: prepareRequest builds the request settings from the operation's inputs
 * and the connection, createReader makes the writer, and handleData takes each piece of the body
 * as it arrives (kept, up to getMaxCaptureSize bytes, in responseCapture for error messages, and
 * passed to the writer as text). A failure inside handleData is kept in error and thrown once the
 * body has been read.
 */
public class RestRequestBase
{
  private static final int MAX_CAPTURE_SIZE = 64 * 1024;

  protected RSBContext context;
  protected HttpRequestConfig requestConfig;
  protected OutputWriter responseWriter;
  /** The start of the response body, for error messages. */
  protected StringValue responseCapture = new StringValue();
  /** The first failure while the body came in. */
  protected Exception error;

  private CharsetDecoder decoder;
  private ByteBuffer pending;

  public RestRequestBase()
  {
  }

  public RestRequestBase(RSBContext context) throws RSBException
  {
    this.context = context;
  }

  /**
   * Builds the settings of a request to the URL from the operation's inputs and the connection's
   * properties (auth, proxy, headers, timeout ...).
   */
  public void prepareRequest(String urlString) throws RSBException
  {
    // A config that a subclass set before this call is reused and not replaced.
    requestConfig = ((requestConfig != null) ? requestConfig : new HttpRequestConfig());
    requestConfig.initialize(context.getInputItem(), ConfigParser.readConnectionProperties(context));
    requestConfig.setUrl(urlString);
    applySettings();
  }

  /**
   * Reads the response settings of the inputs (request type, post data, repeat elements, element,
   * aggregate and delimited names) and hands them to the output writers, which read them as the
   * context's "OpSettings".
   */
  protected void applySettings() throws RSBException
  {
    requestConfig.applyHeaders(context.getInputItem());
    context.setObject("OpSettings", requestConfig);
  }

  /** The writer of the response: the one of the request's output format. */
  public OutputWriter createReader() throws RSBException
  {
    return OutputWriter.create(requestConfig.getFormat(), context);
  }

  /** The most bytes of the response body kept in responseCapture. */
  protected int getMaxCaptureSize()
  {
    return MAX_CAPTURE_SIZE;
  }

  /**
   * Takes a piece of the response body: the start of the body is kept, and the piece is decoded
   * (a character split between pieces waits for the next one) and written to the writer.
   */
  public void handleData(int status, long bytesRead, int flags, byte[] data)
  {
    // After the first failure, later pieces are dropped, so error keeps the first one.
    if (error != null || data == null)
    {
      return;
    }
    try
    {
      if (responseCapture.length() < getMaxCaptureSize())
      {
        // Only the room left is copied. With 60000 bytes kept and a 64 KiB limit, just 5536 bytes
        // of an 8192-byte piece are added.
        responseCapture.append(data, 0, Math.min(data.length, getMaxCaptureSize() - responseCapture.length()));
      }
      ByteBuffer in;
      // Bytes of a character left over from the last piece go in front of this one, so the decoder
      // sees the whole sequence.
      if (pending != null && pending.hasRemaining())
      {
        in = ByteBuffer.allocate(pending.remaining() + data.length);
        in.put(pending).put(data).flip();
      }
      else
      {
        in = ByteBuffer.wrap(data);
      }
      // maxCharsPerByte is the worst case per byte, and 2 chars are slack. For 8192 bytes of UTF-8
      // (1.0) this is 8194 chars.
      CharBuffer out = CharBuffer.allocate((int) (in.remaining() * (double) decoder.maxCharsPerByte()) + 2);
      // endOfInput is false, so an incomplete sequence at the end stays in `in` and is not
      // replaced.
      decoder.decode(in, out, false);
      pending = in.hasRemaining() ? in : null;
      out.flip();
      if (out.hasRemaining())
      {
        // The buffer was allocated here, so its array starts at 0.
        responseWriter.writeChars(out.array(), 0, out.remaining());
      }
    }
    catch (Exception e)
    {
      error = e;
    }
  }

  /**
   * Sends the request to the URL and passes the response body to the writer, which pushes the
   * rows; a failure names the status and the start of the body.
   */
  public void execute(String url) throws RSBException
  {
    prepareRequest(url);
    responseWriter = createReader();
    responseCapture.clear();
    error = null;
    pending = null;
    Charset charset;
    try
    {
      // An unknown or illegal charset name falls back to UTF-8, the same as no charset.
      charset = StringUtil.isNullOrEmpty(requestConfig.getCharset()) ? StandardCharsets.UTF_8 : Charset.forName(requestConfig.getCharset());
    }
    catch (IllegalArgumentException e)
    {
      charset = StandardCharsets.UTF_8;
    }
    // Malformed or unmappable bytes become replacement characters, so bad bytes never stop the
    // read.
    decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

    HttpExchange exchange = new HttpExchange(requestConfig);
    try
    {
      String method = requestConfig.getRequestType();
      if (!StringUtil.isNullOrEmpty(requestConfig.getPostData()))
      {
        exchange.setBody(requestConfig.getPostData());
        // Post data with no request type is sent as POST. With no post data and no type, the
        // request is a GET.
        if (StringUtil.isNullOrEmpty(method)) method = "POST";
      }
      InputStream body = exchange.open(StringUtil.isNullOrEmpty(method) ? "GET" : method);
      byte[] buffer = new byte[8192];
      long total = 0;
      int n;
      while ((n = body.read(buffer)) > 0)
      {
        total += n;
        // A copy is needed because the next read overwrites buffer.
        byte[] piece = new byte[n];
        System.arraycopy(buffer, 0, piece, 0, n);
        handleData(exchange.getStatusCode(), total, 0, piece);
        if (error != null) break;
      }
    }
    catch (IOException e)
    {
      throw new RSBException("http", "Could not read the response of " + UrlUtils.sanitizeUrl(url) + ": " + StringUtil.getMessage(e), e);
    }
    finally
    {
      exchange.close();
    }
    // Bytes still held once the body ends are decoded as the final input. An incomplete sequence
    // turns into replacement characters.
    if (error == null && pending != null && pending.hasRemaining())
    {
      try
      {
        CharBuffer rest = decoder.decode(pending);
        responseWriter.writeChars(rest.array(), rest.position(), rest.remaining());
      }
      catch (Exception e)
      {
        error = e;
      }
    }
    if (error != null)
    {
      // The status and up to getMaxCaptureSize bytes of the body go into the message.
      throw new RSBException("http", "Could not read the response of " + UrlUtils.sanitizeUrl(url) + " (status "
          + exchange.getStatusCode() + "): " + StringUtil.getMessage(error) + " The response began: " + responseCapture.asString(), error);
    }
    // finish runs only when the whole body was written without error.
    responseWriter.finish();
  }
}
