package NorvaNo;

/**
 * The error for an index outside the children of an element.
 */
final class IndexErrors {
  /**
   * Not instantiable; the class only holds the static factory below.
   */
  private IndexErrors() {
  }

  /** The error for the index of a child of the named element. */
  static ZlibFormatException indexOutOfRange(String element, int index) {
    return new ZlibFormatException(1098, "Index " + index + " is out of range for element " + element + ".");
  }
}
