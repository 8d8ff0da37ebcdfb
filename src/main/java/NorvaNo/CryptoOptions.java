package NorvaNo;

/**
 * The signing and encryption choices of a CMS (S/MIME) component: internal security API or the
 * platform's, PSS signatures, OAEP key transport with its hash algorithms and parameters, and the
 * S/MIME capabilities to announce. configure(ConfigEntry) sets or queries them by setting name.
 */
public class CryptoOptions
{
  protected final Object owner;
  protected final Object config;
  /**
   * The internal security API is used unless UseCryptoAPI is set to true or UseInternalSecurityAPI
   * to false.
   */
  private boolean useInternalSecurity = true;
  private boolean usePss = false;
  private boolean useOaep = false;
  private boolean requirePss = false;
  private boolean requireOaep = false;
  private String smimeCapabilities = "";
  private String hashAlgorithm = "SHA256";
  private String mgf1Hash = "SHA256";
  private String oaepParams = "";

  public CryptoOptions(Object owner, Object config) {
    this.owner = owner;
    this.config = config;
  }

  public void setUseInternalSecurity(boolean value) {
    useInternalSecurity = value;
  }

  public void setHashAlgorithm(String value) {
    hashAlgorithm = value;
  }

  public void setMgf1Hash(String value) {
    mgf1Hash = value;
  }

  public void setUsePss(boolean value) {
    usePss = value;
  }

  /**
   * A set returns "", a query the current value as text. UseCryptoAPI is the opposite of
   * UseInternalSecurityAPI.
   */
  public String configure(ConfigEntry entry) throws ZlibFormatException {
    // Each call either queries or sets, never both; a query changes no value. Boolean settings are
    // queried as "true" or "false".
    boolean query = entry.isQuery();
    if (entry.nameEquals("UseCryptoAPI")) {
      // UseCryptoAPI and UseInternalSecurityAPI share one field, so setting one to true sets the
      // other to false.
      if (query) return "" + !useInternalSecurity;
      useInternalSecurity = !entry.getBooleanValue();
    } else if (entry.nameEquals("UseInternalSecurityAPI")) {
      if (query) return "" + useInternalSecurity;
      useInternalSecurity = entry.getBooleanValue();
    } else if (entry.nameEquals("UsePSS")) {
      if (query) return "" + usePss;
      usePss = entry.getBooleanValue();
    } else if (entry.nameEquals("UseOAEP")) {
      if (query) return "" + useOaep;
      useOaep = entry.getBooleanValue();
    } else if (entry.nameEquals("RequirePSS")) {
      if (query) return "" + requirePss;
      requirePss = entry.getBooleanValue();
    } else if (entry.nameEquals("RequireOAEP")) {
      if (query) return "" + requireOaep;
      requireOaep = entry.getBooleanValue();
    } else if (entry.nameEquals("SMIMECapabilities")) {
      if (query) return smimeCapabilities;
      // Text settings take the value as given, with no check.
      smimeCapabilities = entry.getValue();
    } else if (entry.nameEquals("OAEPRSAHashAlgorithm")) {
      if (query) return hashAlgorithm;
      hashAlgorithm = entry.getValue();
    } else if (entry.nameEquals("OAEPMGF1HashAlgorithm")) {
      if (query) return mgf1Hash;
      mgf1Hash = entry.getValue();
    } else if (entry.nameEquals("OAEPParams")) {
      if (query) return oaepParams;
      oaepParams = entry.getValue();
    } else {
      // An unknown name throws error 201, whether it is set or queried.
      throw new ZlibFormatException(201, "Unknown configuration setting: " + entry.getName() + ".");
    }
    return "";
  }
}
