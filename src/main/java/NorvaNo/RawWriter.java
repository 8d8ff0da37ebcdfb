package NorvaNo;

import java.nio.charset.StandardCharsets;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes a response as it came: its text is the "content" output. With buffering on (the
 * default) the whole text is one item pushed at the end; with it off every piece is pushed as an
 * item of its own as it arrives.
 */
public class RawWriter extends OutputWriter
{
  private StringBuilder text;
  private boolean buffering;
  private RSBException error;

  public RawWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  /** Whether the text is kept until the end (true at first) or pushed piece by piece. */
  public void setBuffering(boolean value)
  {
    buffering = value;
  }

  @Override
  public void initialize(RSBContext ctx) throws RSBException
  {
    // Buffering is turned back on here, so a setBuffering(false) made before initialize is undone.
    buffering = true;
  }

  @Override
  public void begin() throws RSBException
  {
    text = new StringBuilder();
    // Each response starts with empty text and no error; an error kept from an earlier response is
    // dropped.
    error = null;
  }

  @Override
  public void writeText(String value)
  {
    if (value == null)
    {
      return;
    }
    try
    {
      writeChars(value.toCharArray(), 0, value.length());
    }
    catch (Exception e)
    {
      // Only the first failure is kept, because writeText cannot throw; finish throws it and later
      // failures are lost.
      if (error == null)
      {
        error = ExceptionHelper.asRsbExceptionDefault(e);
      }
    }
  }

  /** Writes the text of an object: bytes as UTF-8, characters as they are, else its string form. */
  @Override
  public void writeObject(Object obj)
  {
    writeText(textOf(obj));
  }

  @Override
  public void writeChars(char[] chars, int start, int len) throws Exception
  {
    text.append(chars, start, len);
    if (!buffering)
    {
      pushText();
    }
  }

  @Override
  public void finish() throws RSBException
  {
    if (error != null)
    {
      throw error;
    }
    // Buffered output always gives exactly one item, even for empty text. Unbuffered output pushes
    // only text left over.
    if (buffering || text.length() > 0)
    {
      pushText();
    }
  }

  private void pushText() throws RSBException
  {
    context.setOutput("content", text.toString());
    context.pushItem();
    // Cleared only after the push succeeds, so a failed push leaves the text in place.
    text.setLength(0);
  }

  /** The text an object stands for when it is written: bytes as UTF-8, characters as they are. */
  static String textOf(Object obj)
  {
    if (obj == null)
    {
      return null;
    }
    if (obj instanceof byte[])
    {
      return new String((byte[]) obj, StandardCharsets.UTF_8);
    }
    if (obj instanceof char[])
    {
      return new String((char[]) obj);
    }
    return String.valueOf(obj);
  }
}
