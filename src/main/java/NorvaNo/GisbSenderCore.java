package NorvaNo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of a GISB (EDI over HTTP) sender: sender and receiver ids, GISB version, message id,
 * the EDI data, receipt options, URL, timeout, signing certificate and the like. Each setting is
 * also readable by name through getConfigSetting. While the sender is active its settings cannot
 * change, except while initializing.
 */
public class GisbSenderCore
{
  /** Raised while the defaults are applied. */
  public boolean initializing;

  private final GisbSenderEvents owner;
  private final Object client;
  /**
   * LinkedHashMap keeps settings in the order first set. getConfigSetting returns the first name
   * that matches without case.
   */
  private final Map<String, Object> settings = new LinkedHashMap<String, Object>();
  private boolean active;
  private CertificateInfo certificate;

  public GisbSenderCore(GisbSenderEvents owner, Object client) {
    this.owner = owner;
    this.client = client;
  }

  public void setActive(boolean active) {
    this.active = active;
    // Active bypasses the lock so it can always change. Storing it also makes it readable by name.
    settings.put("Active", active);
  }

  private void set(String name, Object value) throws ZlibFormatException {
    // While active, a change is refused with code 101 unless initializing is set.
    if (active && !initializing)
      throw new ZlibFormatException(101, "Cannot change " + name + " while the sender is active.");
    settings.put(name, value);
  }

  public void setSenderId(String value) throws ZlibFormatException {
    set("SenderId", value);
  }

  public void setReceiverId(String value) throws ZlibFormatException {
    set("ReceiverId", value);
  }

  public void setCompress(boolean value) throws ZlibFormatException {
    set("Compress", value);
  }

  public void setVersion(String value) throws ZlibFormatException {
    set("Version", value);
  }

  public void setMessageId(String value) throws ZlibFormatException {
    set("MessageId", value);
  }

  public void setInputData(byte[] value) throws ZlibFormatException {
    set("InputData", value);
  }

  public void setReceiptOptions(String value) throws ZlibFormatException {
    set("ReceiptOptions", value);
  }

  public void setReceiptUrl(String value) throws ZlibFormatException {
    set("ReceiptUrl", value);
  }

  public void setReceiptType(String value) throws ZlibFormatException {
    set("ReceiptType", value);
  }

  public void setReceiptData(byte[] value) throws ZlibFormatException {
    set("ReceiptData", value);
  }

  public void setSigned(boolean value) throws ZlibFormatException {
    set("Signed", value);
  }

  /** 0 to 2; other modes are refused. */
  public void setEncodingMode(int value) throws ZlibFormatException {
    // The range is checked before the lock, so a bad mode gives 102 even while active.
    if (value < 0 || value > 2)
      throw new ZlibFormatException(102, "Invalid encoding mode " + value + ".");
    set("EncodingMode", value);
  }

  public void setUrl(String value) throws ZlibFormatException {
    set("Url", value);
  }

  /** Seconds; 0 waits without limit, a negative value is refused. */
  public void setTimeout(int value) throws ZlibFormatException {
    if (value < 0)
      throw new ZlibFormatException(102, "Invalid timeout " + value + ".");
    set("Timeout", value);
  }

  public void setLogDirectory(String value) throws ZlibFormatException {
    set("LogDirectory", value);
  }

  public void setUserAgent(String value) throws ZlibFormatException {
    set("UserAgent", value);
  }

  public void setCertificate(CertificateInfo value) throws ZlibFormatException {
    // The certificate is kept outside the settings map. By name it can be read only as
    // CertificateThumbprint.
    if (active && !initializing)
      throw new ZlibFormatException(101, "Cannot change Certificate while the sender is active.");
    certificate = value;
    // The owner is told only after the certificate is stored.
    owner.onStatus("Certificate set.");
  }

  /**
   * The named setting as text (byte data as ISO-8859-1 text, name compared without case); an
   * unknown name is refused.
   */
  public String getConfigSetting(String name) throws ZlibFormatException {
    // A setting that was never set is not in the map. Its name is then refused as unknown (201),
    // even though it has a setter.
    for (Map.Entry<String, Object> e : settings.entrySet()) {
      if (e.getKey().equalsIgnoreCase(name)) {
        Object v = e.getValue();
        // ISO-8859-1 maps each byte to one character, so byte data survives as text. A null value
        // gives "null".
        return v instanceof byte[] ? new String((byte[])v, java.nio.charset.StandardCharsets.ISO_8859_1) : String.valueOf(v);
      }
    }
    // The thumbprint is given as hex, or "" when no certificate is set.
    if (name.equalsIgnoreCase("CertificateThumbprint"))
      return certificate == null ? "" : ByteUtils.toHex(certificate.getThumbprint());
    throw new ZlibFormatException(201, "Unknown configuration setting: " + name + ".");
  }
}
