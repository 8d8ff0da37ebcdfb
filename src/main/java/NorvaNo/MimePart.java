package NorvaNo;

import java.io.InputStream;

/**
 * One part of a MIME message: its content type, the name parameter of that type, its disposition,
 * the title it is shown (and saved) under, and the stream its body is read from. A part without a
 * title is titled after its name, else "attachment".
 */
public class MimePart implements Cloneable
{
  protected String contentType = "application/octet-stream";
  protected String contentName = "";
  protected String disposition = "";
  private String title = "";
  private InputStream streamData;

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public String getName() {
    return contentName;
  }

  public void setName(String name) {
    contentName = name == null ? "" : name;
  }

  /** Sets the title; an empty one falls back to the default title. */
  public void setTitle(String title) {
    storeTitle(title == null || title.length() == 0 ? getDefaultTitle() : title);
  }

  protected void storeTitle(String title) {
    this.title = title == null ? "" : title;
  }

  protected String getDefaultTitle() {
    return contentName.length() > 0 ? contentName : "attachment";
  }

  public void setDisposition(String disposition) {
    this.disposition = disposition;
  }

  protected InputStream getStreamData() {
    return streamData;
  }

  protected void setStreamData(InputStream stream) {
    streamData = stream;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
