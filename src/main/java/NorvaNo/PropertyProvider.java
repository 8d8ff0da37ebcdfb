package NorvaNo;

/**
 * A table of connection property definitions: one flat array, 19 fields a property (0 name,
 * 1 label, 2 type, 3 default, 4 choices, 5 description, 6 required, ...).
 */
public interface PropertyProvider {
  /**
   * Returns the flat definition table; its length is a multiple of 19.
   */
  String[] getProperties();
}
