package NorvaNo;

/**
 * Maps the URL prefixes the driver accepts to their property definition tables. Index 0 is the
 * generic "jdbc" table; the others are the product prefixes of "<prefix>:jdbc:rest:..." URLs.
 */
public class DriverRegistry {
  /**
   * Names and tables are parallel arrays: names[i] selects tables[i]. An entry must be added to
   * both at the same position.
   */
  public static final String[] names = {
    "jdbc",
    "connectionproperties2",
    "connectionproperties3",
    "connectionproperties4",
    "restconnectionproperties2",
    "restconnectionproperties3",
    "restconnectionproperties4",
    "connectionpropertymetadata",
    "connectionpropertymetadata2",
    "connectionpropertycatalog",
    "connectionpropertydefinitions",
    "connectorproperties",
    "restpropertymetadata"
  };

  private static final PropertyProvider[] tables = {
    ConnectionProperties.INSTANCE,
    ConnectionProperties2.instance,
    ConnectionProperties3.INSTANCE,
    ConnectionProperties4.instance,
    RestConnectionProperties2.INSTANCE,
    RestConnectionProperties3.INSTANCE,
    RestConnectionProperties4.instance,
    ConnectionPropertyMetadata.instance,
    ConnectionPropertyMetadata2.INSTANCE,
    ConnectionPropertyCatalog.instance,
    ConnectionPropertyDefinitions.instance,
    ConnectorProperties.instance,
    RestPropertyMetadata.INSTANCE
  };

  /**
   * Returns a reader over the table of the given prefix (any case), or null for an unknown one.
   */
  public static PropertyReader find(String prefix) {
    for (int i = 0; i < names.length; i++) {
      // The match ignores case and the first match wins. A null prefix matches nothing, so find
      // returns null.
      if (names[i].equalsIgnoreCase(prefix)) {
        // Each call returns a new reader over the same shared table.
        return new PropertyReader(tables[i]);
      }
    }
    return null;
  }
}
