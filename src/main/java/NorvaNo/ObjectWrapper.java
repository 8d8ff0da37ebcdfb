/*
 * Wraps one object with no parent and a default accessor built for it.
 */
package NorvaNo;

class ObjectWrapper extends BaseWrapper {

  public ObjectWrapper(Object obj) {
    super(null, obj);
  }
  
  @Override
  protected WrapperAccessor createAccessor() {
    return new DefaultWrapperAccessor(false, this);
  }
  
}
