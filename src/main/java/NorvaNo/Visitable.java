/*
 * Contract for named elements that accept a StatementMarker visitor.
 */
package NorvaNo;

public interface Visitable {

  String getName();

  void accept(StatementMarker v) throws Exception;

}
