package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBException;

/**
 * Base of writers that print script output as data text (JSON and the like) into buffer, which
 * afterRow sends to the context's output stream. After bindConfig, columns holds the columns to
 * write (ColumnInfo by name, or "*" when every column is written) and selectedColumns the
 * selected source columns (empty selects all).
 */
public abstract class AbstractDataWriter extends ODataColumnMapper
{
  protected StringBuffer buffer = new StringBuffer();
  protected Hashtable columns = null;
  protected Hashtable selectedColumns = new Hashtable();

  @Override
  public void bindConfig(ContextBuilder context) throws RSBException {
    super.bindConfig(context);
    // Copied so that adding "*" below leaves the mapper's columnInfo unchanged. With no mapped
    // columns, "*" means every column is written.
    columns = new Hashtable(columnInfo);
    if (columns.isEmpty()) columns.put("*", new ColumnInfo("*", ""));
    selectedColumns = selectMap;
  }

  /** The text as the inside of a JSON string: quotes, backslashes and control characters escaped. */
  protected String escape(String text) {
    if (text == null) return "";
    StringBuilder sb = new StringBuilder(text.length() + 8);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        default:
          if (c < 0x20) sb.append(String.format("\\u%04x", (int)c));
          else sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Sends the buffered text to the context's output stream and empties the buffer. */
  protected void afterRow(ContextBuilder context) throws RSBException {
    try {
      if (context.outputStream != null) {
        context.outputStream.write(ConsoleEncoder.encode(buffer.toString()));
        context.outputStream.flush();
      }
      // The buffer is emptied even when there is no output stream, so one row's text never carries
      // into the next.
      buffer.setLength(0);
    } catch (java.io.IOException e) {
      throw new RSBException("rsb:data", "Unable to write the data: " + ZlibFormatException.describe(e));
    }
  }
}
