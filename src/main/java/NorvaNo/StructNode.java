package NorvaNo;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node of a typed structure, as {@link ParamBlock} and {@link DataRecord} are: a type (the one
 * {@link #lookupType} gives for a type number), flags, and numbered fields that are nodes
 * themselves. A field node made with {@link #encodeText} or {@link #encodeString} holds a value
 * that {@link #getText} / {@link #getString} read back; a field node may also hold a table.
 */
class StructNode {

  /** The type of a node: one object per type number. */
  static final class Type {
    private final long id;

    private Type(long id) {
      this.id = id;
    }

    public long getId() {
      return id;
    }

    @Override
    public String toString() {
      return "type " + id;
    }
  }

  private static final Map<Long, Type> TYPES = new ConcurrentHashMap<Long, Type>();

  private Type type;
  private int flags;
  /**
   * The TreeMap keeps fields in index order.
   */
  private final TreeMap<Integer, StructNode> fields = new TreeMap<Integer, StructNode>();
  /** The value of a leaf node: a String or a Hashtable; null for a node of fields. */
  private Object value;

  /** The type of the number: the same object each time for the same number. */
  protected static Type lookupType(long id) {
    // Negative numbers are rejected before the cache, so they are never stored.
    if (id < 0) {
      throw new IllegalArgumentException("Invalid type number: " + id);
    }
    // computeIfAbsent on the concurrent map makes racing lookups of one number get the same Type.
    // The constructor is private, so Types can be compared by identity.
    return TYPES.computeIfAbsent(id, Type::new);
  }

  protected void setType(Type type) {
    this.type = type;
  }

  protected void setFlags(int flags) {
    this.flags = flags;
  }

  /** The field at the index, or null when it is not set. */
  protected StructNode getField(int index) {
    return fields.get(index);
  }

  /** Whether the field at the index is set and not empty. */
  protected boolean hasField(int index) {
    StructNode field = fields.get(index);
    // A field that is set but empty counts as absent here.
    return field != null && !field.isEmpty();
  }

  /** Sets the field at the index; a null node clears it. */
  protected void setField(StructNode field, int index) {
    if (field == null) {
      fields.remove(index);
    } else {
      fields.put(index, field);
    }
  }

  /** A field node holding the text; null for null text. */
  protected static StructNode encodeText(String text) {
    // Returning null lets setField(encodeText(null), i) clear the field.
    return text == null ? null : leaf(text);
  }

  /** A field node holding the string; null for a null string. */
  protected static StructNode encodeString(String s) {
    return s == null ? null : leaf(s);
  }

  private static StructNode leaf(Object value) {
    StructNode node = new StructNode();
    node.value = value;
    return node;
  }

  /** The text the field holds, or the default when the field is not set or holds no text. */
  protected static String getText(StructNode field, String defaultValue) {
    // A field holding a table, not text, also gives the default.
    return field != null && field.value instanceof String ? (String) field.value : defaultValue;
  }

  /** Same as {@link #getText}: the string the field holds, or the default. */
  protected static String getString(StructNode field, String defaultValue) {
    return getText(field, defaultValue);
  }

  /** The table the field holds, or null when the field is not set or holds no table. */
  protected static Hashtable getTable(StructNode field) {
    return field != null && field.value instanceof Hashtable ? (Hashtable) field.value : null;
  }

  /** True when the node holds neither fields nor a value. */
  public boolean isEmpty() {
    return fields.isEmpty() && value == null;
  }

  /** Takes the fields and value of the other node; this node keeps its type and flags. */
  protected void copyFrom(StructNode other) {
    // Clearing first drops fields the other node lacks. The field nodes themselves are shared with
    // the other node, not copied, so changes to one show in both.
    fields.clear();
    fields.putAll(other.fields);
    value = other.value;
  }
}
