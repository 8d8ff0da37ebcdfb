package NorvaNo;

/**
 * One configuration setting given as "Name=Value" (a set) or "Name" (a query of the current
 * value). Names compare without regard to case.
 */
public class ConfigEntry
{
  private final String name;
  private final String value;

  public ConfigEntry(String setting) {
    int eq = setting.indexOf('=');
    if (eq < 0) {
      name = setting.trim();
      value = null;
    } else {
      name = setting.substring(0, eq).trim();
      value = setting.substring(eq + 1).trim();
    }
  }

  public String getName() {
    return name;
  }

  /** The value of a set, null for a query. */
  public String getValue() {
    return value;
  }

  public boolean isQuery() {
    return value == null;
  }

  public boolean nameEquals(String other) {
    return name.equalsIgnoreCase(other);
  }

  /**
   * "true", "yes", "on" or a number other than 0 are true; anything else is false.
   */
  public boolean getBooleanValue() {
    if (value == null) return false;
    String v = value.toLowerCase();
    if (v.equals("true") || v.equals("yes") || v.equals("on")) return true;
    try {
      return Integer.parseInt(v) != 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
