package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBFileService;

/**
 * The file form of a cached feed (rsb:cache): one line per item, the first line the script's
 * output item, then the items it pushed. A line holds the item's attributes as
 * <code>name=value</code> pairs joined by <code>&amp;</code>, names and values URL-encoded
 * (UTF-8); an attribute with several values repeats its name. {@link EncodedWriter} reads it back.
 */
final class CacheUtil
{
  private CacheUtil()
  {
  }

  /** Writes the items (AttributeMap) into the file, through the file service of the context. */
  static void writeTables(ContextBuilder context, Vector tables, String file) throws IOException, RSBException
  {
    RSBFileService service = (RSBFileService) context.getService("file.service");
    // Each item is written as one line ending in '\n'. URLEncoder turns a newline inside a name or
    // value into %0A, so a value cannot split a line.
    OutputStream out = service.openWrite(file, "wf", true);
    try
    {
      for (Object t : tables)
      {
        out.write(ConsoleEncoder.encode(encode((AttributeMap) t)));
        out.write('\n');
      }
    }
    finally
    {
      // Closed in finally, so the file is released even when a write fails partway.
      out.close();
    }
  }

  /** The line of an item. */
  static String encode(AttributeMap item)
  {
    StringBuilder sb = new StringBuilder();
    for (Object n : item.listAttrs("*", false))
    {
      String name = (String) n;
      Vector values = item.getValues(name, false);
      // An attribute with no value list is left out of the line altogether.
      if (values == null) continue;
      for (Object v : values)
      {
        // '&' goes only between pairs. An item with no values gives an empty line.
        if (sb.length() > 0) sb.append('&');
        sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=');
        // A null value is written as an empty string, so it reads back as "", not null.
        sb.append(URLEncoder.encode(v == null ? "" : v.toString(), StandardCharsets.UTF_8));
      }
    }
    return sb.toString();
  }

  /** The item of a line. */
  static AttributeMap decode(String line)
  {
    AttributeMap item = new AttributeMap();
    // Without this, "".split("&") yields one empty pair and the item would get an attribute with
    // an empty name.
    if (line.length() == 0) return item;
    for (String pair : line.split("&"))
    {
      // URLEncoder encodes '=' and '&', so the first raw '=' always ends the name. A pair without
      // '=' reads as a name with an empty value.
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      item.appendAttr(name, value);
    }
    return item;
  }
}
