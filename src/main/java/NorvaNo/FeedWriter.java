package NorvaNo;

import rssbus.RSBException;

/**
 * Base of writers that build an XML feed document from script output: the text is collected in
 * output and sent to the context's output stream by writeFooter, which runs after the header and
 * after each row. The OData version and the service title come from the script's attributes
 * (odata:version, default 4.0, and rss:title).
 */
public abstract class FeedWriter implements ConfigAware
{
  protected static final String indent1 = "  ";
  protected static final String indent2 = "    ";
  protected static final String indent3 = "      ";

  protected boolean initialized = false;
  /**
   * Holds text until writeFooter sends it, then is emptied.
   */
  protected StringBuffer output = new StringBuffer();
  protected float odataVersion = 4.0f;
  protected String serviceTitle = null;

  @Override
  public void bindConfig(ContextBuilder context) throws RSBException {
    AttributeMap attrs = context.getMetaNode();
    String version = attrs.getAttr("odata:version");
    if (!StringUtil.isNullOrEmpty(version)) {
      try {
        // The value is trimmed first, and "4" reads as 4.0. Text that is not a number fails the
        // bind rather than keeping the default.
        odataVersion = Float.parseFloat(version.trim());
      } catch (NumberFormatException e) {
        throw new RSBException("rsb:feed", "Invalid OData version [" + version + "].");
      }
    }
    serviceTitle = attrs.getAttr("rss:title");
  }

  /** The MIME type of the document. */
  protected String getContentType(ContextBuilder context) throws RSBException {
    return "application/atom+xml;charset=utf-8";
  }

  /** Sends the collected text to the context's output stream and empties the buffer. */
  protected void writeFooter(ContextBuilder context) throws RSBException {
    try {
      // Without an output stream, the text is still discarded, so the buffer never grows across
      // rows.
      if (context.outputStream != null) {
        context.outputStream.write(ConsoleEncoder.encode(output.toString()));
        context.outputStream.flush();
      }
      // Emptied only after a successful write; after an IOException the text stays in the buffer.
      output.setLength(0);
    } catch (java.io.IOException e) {
      throw new RSBException("rsb:feed", "Unable to write the feed: " + ZlibFormatException.describe(e));
    }
  }
}
