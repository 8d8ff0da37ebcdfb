/*
 * Pair of two objects, stored by BasicPair and usable as a PairValue.
 */
package NorvaNo;

public class ObjectPair extends BasicPair implements PairValue {

  public ObjectPair(Object a, Object b) {
    super(a, b);
  }
}
