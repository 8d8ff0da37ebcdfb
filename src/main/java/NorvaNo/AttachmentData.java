/*
 * Represents a MIME part sent as an attachment. The constructors copy only non-empty text
 * arguments and a non-null stream, and then always set the disposition to "attachment".
 */
package NorvaNo;

import java.io.InputStream;

/** Class used to represent the data to be sent as an attachment. */
public class AttachmentData extends MimePart {

  public AttachmentData() {
    this("", "", null, "");
  }

  public AttachmentData(String title, String name, InputStream stream,
      String contentType) {

    if (contentType.length() > 0)
      setContentType(contentType);

    if (title.length() > 0)
      setTitle(title);

    if (name.length() > 0)
      setName(name);

    // The stream is set last, so its default title replaces any title given above, including the
    // name.
    if (stream != null)
      setStream(stream);

    setDisposition("attachment");
  }

  @Override
  public String getName() {
    return contentName;
  }

  public InputStream getStream() {
    return getStreamData();
  }

  @Override
  public void setName(String name) {
    super.setName(name);
    // While a stream is present, the name also becomes the title. Calling setStream before setName
    // therefore leaves the name as the title, not the default title.
    if (getStream() != null)
      super.setTitle(name);
  }

  @Override
  public void setTitle(String title) {
    storeTitle(title);
  }

  public void setStream(InputStream stream) {
    if (stream != null)
      super.setTitle(getDefaultTitle());

    setStreamData(stream);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}
