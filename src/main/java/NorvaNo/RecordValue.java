package NorvaNo;

/**
 * The value a {@link DataRecord} holds in its first field, as its own node.
 */
class RecordValue extends StructNode {

  /** Returns null for a null or empty node instead of an empty value. */
  public static RecordValue fromRaw(StructNode raw) {
    if (raw == null || raw.isEmpty()) {
      return null;
    }
    RecordValue value = new RecordValue();
    // Copied into a new RecordValue, so the caller gets this type rather than raw itself.
    value.copyFrom(raw);
    return value;
  }
}
