/*
 * Holds one MIME attachment's bytes and metadata, with setters that keep derived fields in step.
 * setContentType takes the charset parameter out of the header value, and setFilePath derives
 * fileName from the path's last component. The defaults describe an EDI X12 attachment.
 */
package NorvaNo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class MimeAttachment extends BaseValue
{
  /**
   * Never null, because setData turns null into EMPTY_BYTES.
   */
  private byte[] data = EMPTY_BYTES;
  private String contentType = "application/edi-x12";
  private String filePath = "";
  private String fileName = "rfc1767.edi";
  private String description = "";
  private String charset = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;

  public byte[] getData() {
    return this.data;
  }

  public void setData(byte[] newData) {
    this.data = (newData == null ? EMPTY_BYTES : newData);
  }

  public String getContentType() {
    return this.contentType;
  }

  public void setContentType(String value) {
    this.contentType = value;
    // If several charset parameters appear, the last one wins; if none appear, the earlier charset
    // is kept.
    Vector headers = MimeHeader.parse(value);
    for (int i = 0; i < headers.size(); i++) {
      MimeHeader header = (MimeHeader)headers.elementAt(i);
      if (header.hasName("charset"))
        this.charset = header.getValue();
    }
  }

  public String getFilePath()
  {
    return this.filePath;
  }

  public void setFilePath(String value) {
    this.filePath = value;
    // File.getName keeps only the last path component, so "dir/a.edi" gives "a.edi". An empty path
    // yields an empty name, which setFileName ignores.
    setFileName(new File(value).getName());
  }

  public InputStream getInputStream() {
    return this.inputStream;
  }

  public String getFileName() {
    return this.fileName;
  }

  public void setFileName(String value) {
    // Null or empty input leaves the current name unchanged. Otherwise leading and trailing double
    // quotes are stripped, so "\"x.edi\"" becomes x.edi and a value made only of quotes becomes
    // empty.
    if (value != null && !value.equals("")) {
      int left = 0; int right = value.length();
      while ((left < value.length()) && (value.charAt(left) == '"')) {
        left++;
      }
      while ((right > left) && (value.charAt(right - 1) == '"'))
        right--;
      this.fileName = value.substring(left, right);
    }
  }

  public MimeAttachment()
  {
  }

  public MimeAttachment(String filePath, String contentType) {
    // The path is set first, so the three-argument constructor can then replace the name derived
    // from it.
    setFilePath(filePath);
    setContentType(contentType);
  }

  public MimeAttachment(String filePath, String contentType, String fileName) {
    this(filePath, contentType);
    setFileName(fileName);
  }

  @Override
  public String getCharset() {
    return this.charset;
  }
}
