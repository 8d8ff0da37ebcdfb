package NorvaNo;

/**
 * Reads the value of one attribute as one SQL type; each subclass gives the type and how its
 * value is read.
 */
public abstract class TypeHandler
{
  protected final AttributeInfo attribute;
  protected final ExecutionContext context;

  public TypeHandler(AttributeInfo attribute, ExecutionContext context) {
    this.attribute = attribute;
    this.context = context;
  }

  /**
   * Returns the attribute's value, read through reader, as the type getSqlType names.
   */
  protected abstract Object readValue(ValueReader reader);

  /** The java.sql.Types code of the values this handler reads. */
  public abstract int getSqlType();
}
