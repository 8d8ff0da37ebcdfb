/*
 * Request wrapper that records headers through the base class and also passes each Content-Type
 * value to an XmlRowReader. Forwarding is skipped when no reader was given or
 * setSuppressContentType(true) was called, and the key match is exact and case-sensitive.
 */
package NorvaNo;

import rssbus.RSBException;

class HeaderCapturingWriter
  extends ExecuteRequest
{
  private final XmlRowReader responseWriter;
  private boolean suppressContentType;
  
  public HeaderCapturingWriter(QueryExecutor2 ctx, XmlRowReader responseWriter)
    throws RSBException
  {
    super(ctx);
    this.responseWriter = responseWriter;
  }
  
  public void setSuppressContentType(boolean suppressContentType)
  {
    this.suppressContentType = suppressContentType;
  }
  
  @Override
  public void setHeader(String key, String value)
  {
    // The base class always receives the header first, even when forwarding is skipped.
    super.setHeader(key, value);
    if (this.responseWriter == null) {
      return;
    }
    if (this.suppressContentType) {
      return;
    }
    if (key.equals("Content-Type")) {
      this.responseWriter.setContentType(value);
    }
  }
}
