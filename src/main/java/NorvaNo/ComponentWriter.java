package NorvaNo;

/**
 * Writes the value of a simple schema component (see {@link SchemaElementNode#writeTo}).
 */
final class ComponentWriter {
  private ComponentWriter() {
  }

  /**
   * Appends the value; a value holding the formatter's separator cannot be written, as it would
   * split into two values.
   */
  static void write(ComplexType type, String value, Formatter formatter, StringBuilder sb) {
    // A null value is written as empty.
    String text = value == null ? "" : value;
    String separator = formatter.getSeparator();
    // With an empty separator every value is allowed, since no text can split on it.
    if (!separator.isEmpty() && text.contains(separator)) {
      String name = type == null ? "" : " " + type.getLocalName();
      throw new ZlibFormatException(1099, "The value of component" + name + " contains the separator '" + separator + "'.");
    }
    sb.append(text);
  }
}
