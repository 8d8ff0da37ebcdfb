/*
 * Abstract deep-cloneable condition that reports whether it is valid and what typed value it
 * carries, with copyFrom for taking over another condition's state.
 */
package NorvaNo;

public abstract class Condition implements DeepCloneable {
  public abstract boolean isValid();

  public abstract TypedValue getDataType();

  @Override
  public abstract Object clone();

  protected abstract void copyFrom(Condition qualifierexpr);  
}
