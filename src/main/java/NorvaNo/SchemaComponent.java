package NorvaNo;

/**
 * A component of the schema a {@link SchemaElementNode} follows: a composite of child
 * components ({@link CompositeComponent}) or a simple one holding a value ({@link ComplexType}).
 */
abstract class SchemaComponent {
  private final String localName;
  private final String qualifiedName;
  private final boolean optional;

  protected SchemaComponent(String localName, String qualifiedName, boolean optional) {
    // Null names are kept as "", so neither name getter ever returns null.
    this.localName = localName == null ? "" : localName;
    this.qualifiedName = qualifiedName == null ? "" : qualifiedName;
    // Fixed at construction.
    this.optional = optional;
  }

  public String getLocalName() {
    return localName;
  }

  public String getQualifiedName() {
    return qualifiedName;
  }

  /** Whether the component has child components. */
  public abstract boolean isComposite();

  /** Whether a document may leave the component out. */
  public boolean isOptional() {
    return optional;
  }
}
