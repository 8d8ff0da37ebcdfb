package NorvaNo;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes a response into a file (UTF-8, appended to or replacing what the file held), through the
 * script's file service; at the end one item with the file path ("filepath") and the number of
 * characters written ("chars") is pushed.
 */
public class FileOutputWriter extends OutputWriter
{
  private String path;
  private boolean append;
  private Writer out;
  private long written;
  private RSBException error;

  public FileOutputWriter(RSBContext ctx, String path, boolean append) throws RSBException
  {
    super(ctx, false);
    this.path = path;
    this.append = append;
    // The file is opened at construction, so a missing path fails here, before any write.
    begin();
  }

  @Override
  public void initialize(RSBContext ctx) throws RSBException
  {
  }

  @Override
  public void begin() throws RSBException
  {
    if (StringUtil.isNullOrEmpty(path))
    {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "The filepath input must be specified to write the response to a file."));
    }
    // The first error and the count start afresh with each opened file.
    error = null;
    written = 0;
    out = new OutputStreamWriter(ProtectedFiles.openOutput(context, path, 2, append), StandardCharsets.UTF_8);
  }

  @Override
  public void writeChars(char[] chars, int start, int len) throws Exception
  {
    out.write(chars, start, len);
    // This counts characters, not bytes; UTF-8 can write more bytes than this.
    written += len;
  }

  @Override
  public void writeText(String text)
  {
    // After the first failure later text is dropped, so finish reports the first error.
    if (text == null || error != null)
    {
      return;
    }
    try
    {
      writeChars(text.toCharArray(), 0, text.length());
    }
    catch (Exception e)
    {
      error = ExceptionHelper.asRsbExceptionDefault(e);
    }
  }

  /** Writes the text of an object: bytes as UTF-8, characters as they are, else its string form. */
  @Override
  public void writeObject(Object obj)
  {
    writeText(RawWriter.textOf(obj));
  }

  @Override
  public void finish() throws RSBException
  {
    try
    {
      // The writer is closed even after a failed write, so the file is not left open.
      out.close();
    }
    catch (Exception e)
    {
      // A failure to close counts only when no write failed before it.
      if (error == null)
      {
        error = ExceptionHelper.asRsbExceptionDefault(e);
      }
    }
    if (error != null)
    {
      throw error;
    }
    // The outputs are set and pushed only when every write and the close succeeded.
    context.setOutput("filepath", path);
    context.setOutput("chars", Long.toString(written));
    context.pushItem();
  }
}
