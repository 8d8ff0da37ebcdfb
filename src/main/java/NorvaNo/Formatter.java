package NorvaNo;

/**
 * How a {@link SchemaElementNode} is written out: the separator between the values of a
 * composite.
 */
class Formatter {
  private final String separator;

  public Formatter(String separator) {
    // Null becomes empty, so getSeparator never returns null.
    this.separator = separator == null ? "" : separator;
  }

  public String getSeparator() {
    return separator;
  }
}
