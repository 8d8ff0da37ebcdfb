package NorvaNo;

/**
 * A value that copies itself with a public clone().
 */
public interface CloneableX
{
  /**
   * Public here, unlike Object's protected clone, so any holder can copy the value.
   */
  Object clone();
}
