package NorvaNo;

import rssbus.RSBException;

class NumberValueCast implements ContextValueConverter {
  private ValueConverter converter;

  public NumberValueCast(ValueConverter valueconverter) {
    converter = valueconverter;
  }

  @Override
  public Object convert(Object obj, ValueContext valuecontext) throws Exception {
    Object obj2 = null;
    // A null input short-circuits to null and never reaches the wrapped converter.
    if (obj == null) {
      return null;
    }
    try {
      obj2 = converter.convert(obj);
    } catch (Exception exception) {
      throw new RSBException("NumberValueCast", exception.getMessage());
    }
    return obj2;
  }
}
