package NorvaNo;

/**
 * Where a {@link SchemaElementNode} being validated sits: the name and path of its segment, and
 * the column and length of each of its fields (numbered from 1) in the source text.
 */
class ValidationContext {
  private final String name;
  private final String path;
  private final int[] columns;
  private final int[] lengths;

  public ValidationContext(String name, String path, int[] columns, int[] lengths) {
    this.name = name;
    this.path = path;
    // The arrays are cloned, so later changes by the caller do not move the recorded positions.
    this.columns = columns == null ? new int[0] : columns.clone();
    this.lengths = lengths == null ? new int[0] : lengths.clone();
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  /** The column the field starts at; -1 when it is not known. */
  public int getColumn(int fieldId) {
    // Field ids start at 1, so field 1 is columns[0]. Ids out of range, including 0, give -1.
    return fieldId >= 1 && fieldId <= columns.length ? columns[fieldId - 1] : -1;
  }

  /** The length of the field's text; 0 when it is not known. */
  public int getLength(int fieldId) {
    return fieldId >= 1 && fieldId <= lengths.length ? lengths[fieldId - 1] : 0;
  }

  /**
   * Checks the value of a simple component: a required component (one that is not optional)
   * must have a value, else code 1 is reported. The offset is added to the field's column.
   */
  static void validate(ValidationContext context, ValidationReport report, ComplexType type, String value, int fieldId,
      int offset) {
    // Without a report nothing is checked.
    if (report == null) {
      return;
    }
    boolean empty = value == null || value.isEmpty();
    // A null type never reports. Only a null or empty value of a non-optional component does.
    if (empty && type != null && !type.isOptional()) {
      int column = context.getColumn(fieldId);
      report.add(1, "Component " + type.getLocalName() + " is required, but it's missing.", context.getName(),
          context.getPath(), "000", "8", "", fieldId, column < 0 ? column : column + offset, context.getLength(fieldId));
    }
  }
}
