package NorvaNo;

/**
 * One parameter value handed to the engine with a statement: its name as the statement text
 * refers to it (for example "@p1"), its java.sql.Types code, the value, and its direction.
 * Direction 0 is a plain input; any other value is one of the DatabaseMetaData procedureColumn
 * codes of a procedure parameter (1 in, 2 in/out, 4 out, 5 return).
 */
public class Parameter {
  private final String name;
  private final int sqlType;
  private final Object value;
  private int direction;
  private int scale = -1;

  public Parameter(String name, int sqlType, Object value) {
    this.name = name;
    this.sqlType = sqlType;
    this.value = value;
  }

  public Parameter(String name, int sqlType, Object value, int direction) {
    this(name, sqlType, value);
    this.direction = direction;
  }

  public String getName() {
    return name;
  }

  public int getSqlType() {
    return sqlType;
  }

  public Object getValue() {
    return value;
  }

  public int getDirection() {
    return direction;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }

  /** Scale given with the value (setObject with a scale, registerOutParameter), or -1. */
  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }
}
