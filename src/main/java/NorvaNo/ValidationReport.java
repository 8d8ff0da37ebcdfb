package NorvaNo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The problems a validation of a {@link SchemaElementNode} found, in the order found.
 */
class ValidationReport {

  /** One problem: where it is and what is wrong. */
  static final class Entry {
    /**
     * Entries are immutable once built.
     */
    final int code;
    final String message;
    final String name;
    final String path;
    final String errorCode;
    final String severity;
    final String value;
    final int fieldId;
    final int offset;
    final int length;

    Entry(int code, String message, String name, String path, String errorCode, String severity, String value,
        int fieldId, int offset, int length) {
      this.code = code;
      this.message = message;
      this.name = name;
      this.path = path;
      this.errorCode = errorCode;
      this.severity = severity;
      this.value = value;
      this.fieldId = fieldId;
      this.offset = offset;
      this.length = length;
    }
  }

  /**
   * Entries stay in the order add was called, and duplicates are kept.
   */
  private final List<Entry> entries = new ArrayList<Entry>();

  /**
   * Records a problem: its code and message, the name and path of the part checked, an error code
   * and severity, the value, and the field with its offset and length.
   */
  public void add(int code, String message, String name, String path, String errorCode, String severity, String value,
      int fieldId, int offset, int length) {
    entries.add(new Entry(code, message, name, path, errorCode, severity, value, fieldId, offset, length));
  }

  public List<Entry> getEntries() {
    // A read-only view: callers cannot add or remove entries, but they see entries added later.
    return Collections.unmodifiableList(entries);
  }
}
