/*
 * Thin BaseExpression subclass whose constructors pass straight to the base class. wrap builds a
 * PlanWrapper from a ContextBuilder, and normalizeName returns null for any input.
 */
package NorvaNo;

import rssbus.RSBException;

public class ReflectedExpression
  extends BaseExpression {

  public ReflectedExpression() throws RSBException {
    super();
  }
  
  public static ExtendedFileService wrap(ContextBuilder b) {
	return new PlanWrapper(b);
  }
  
  public ReflectedExpression(String label, String value, ReflectiveResolver resolver, int dataType) throws RSBException {
    super(label, value, resolver, dataType);
  }


  public static String normalizeName(String name) {
    return null;
  }
}
