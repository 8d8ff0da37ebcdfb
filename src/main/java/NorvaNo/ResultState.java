/*
 * Mutable outcome of an operation. It starts as not succeeded, with no payload or message and kind
 * Operator.NONE.
 */
package NorvaNo;

public class ResultState 
{
  public boolean succeeded = false;
  public Object payload = null;
  public Operator kind = Operator.NONE;
  public String message = null;
}
