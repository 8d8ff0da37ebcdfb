package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Settings of a component. Configuration settings ("Name=Value" sets, "Name" queries) go through
 * transformInput; the base knows the security API choice, the file name of the output and the
 * region, endpoint and request style of a remote source. The input data is the object of the
 * wrapper the settings belong to, read with progress reported to that wrapper.
 */
public class SettingsBase
{
  protected final Object owner;
  protected final Object config;
  protected final boolean canEncode;
  protected final BaseWrapper wrapper;
  /**
   * The internal security API is chosen until a setting says otherwise.
   */
  private boolean useInternalSecurity = true;
  /**
   * Empty rather than null, so queries return "".
   */
  private String baseName = "";
  private String region = "";
  private String endpoint = "";
  private String requestStyle = "";

  public SettingsBase() {
    this(null, null, false, null);
  }

  public SettingsBase(Object owner, Object config) {
    this(owner, config, false, null);
  }

  public SettingsBase(boolean canEncode, BaseWrapper wrapper) {
    this(null, null, canEncode, wrapper);
  }

  private SettingsBase(Object owner, Object config, boolean canEncode, BaseWrapper wrapper) {
    this.owner = owner;
    this.config = config;
    this.canEncode = canEncode;
    this.wrapper = wrapper;
  }

  /** Whether output goes to a temporary file first; the base writes in place. */
  protected boolean isTempFileUsed() {
    return false;
  }

  public String getBaseName() {
    return baseName;
  }

  /** The output file name, with ".tmp" while a temporary file is used. */
  public String getSuffixedName() {
    // For example, "out.csv" becomes "out.csv.tmp" only when a subclass reports a temporary file.
    return isTempFileUsed() ? baseName + ".tmp" : baseName;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public void setRequestStyle(String requestStyle) {
    this.requestStyle = requestStyle;
  }

  /**
   * A set returns "", a query the current value as text; an unknown name is refused.
   */
  protected String transformInput(ConfigEntry entry) throws ZlibFormatException {
    // Every branch answers a query before it assigns, so a query never changes a value.
    boolean query = entry.isQuery();
    if (entry.nameEquals("UseInternalSecurityAPI") || entry.nameEquals("UseCryptoAPI")) {
      // Both names drive one flag, seen from opposite sides. UseCryptoAPI=true stores false ==
      // true, which is false, so UseInternalSecurityAPI then reads "false" and UseCryptoAPI reads
      // "true".
      boolean internal = entry.nameEquals("UseInternalSecurityAPI");
      if (query) return "" + (internal == useInternalSecurity);
      useInternalSecurity = internal == entry.getBooleanValue();
    } else if (entry.nameEquals("FileName")) {
      if (query) return baseName;
      baseName = entry.getValue();
    } else if (entry.nameEquals("Region")) {
      if (query) return region;
      region = entry.getValue();
    } else if (entry.nameEquals("Endpoint")) {
      if (query) return endpoint;
      endpoint = entry.getValue();
    } else if (entry.nameEquals("RequestStyle")) {
      if (query) return requestStyle;
      requestStyle = entry.getValue();
    } else {
      // Same code, 201, as the engine uses for an unknown setting.
      throw new ZlibFormatException(201, "Unknown configuration setting: " + entry.getName() + ".");
    }
    return "";
  }

  /**
   * Opens the wrapper's object (bytes, a File, a path or a stream); reading it moves the wrapper's
   * progress from 0 to 100.
   */
  public InputStream getInputStream() {
    // With no wrapper or no object, the call falls through to error 202.
    Object data = wrapper == null ? null : wrapper.target;
    try {
      if (data instanceof byte[]) {
        byte[] bytes = (byte[])data;
        // The progress total is the byte length, scaled onto 0 to 100.
        return new ProgressInputStream(new ByteArrayInputStream(bytes), bytes.length, 0, 100, wrapper, wrapper);
      }
      // A String is taken as a file path.
      if (data instanceof File || data instanceof String) {
        File file = data instanceof File ? (File)data : new File((String)data);
        return new ProgressInputStream(new FileInputStream(file), file.length(), 0, 100, wrapper, wrapper);
      }
      if (data instanceof InputStream) {
        InputStream in = (InputStream)data;
        // The total is whatever available() reports at open. That counts only bytes readable
        // without blocking and can be less than the whole stream.
        return new ProgressInputStream(in, in.available(), 0, 100, wrapper, wrapper);
      }
    } catch (IOException e) {
      // Open failures become error 304.
      throw new ZlibFormatException(304, ZlibFormatException.describe(e));
    }
    throw new ZlibFormatException(202, "No input data is set.");
  }
}
