/*
 * Wraps a caller-supplied function as a value converter. Null input returns null without calling
 * the function, any exception it throws is rethrown as an RSBException carrying its message, and
 * the cast context is not used.
 */
package NorvaNo;

import rssbus.RSBException;

class NumberValueCast implements ValueConverter3 {
  private java.util.function.Function<Object, Object> converter;

  public NumberValueCast(java.util.function.Function<Object, Object> valueconverter) {
    converter = valueconverter;
  }

  @Override
  public Object convert(Object obj, CastContext valuecontext) throws Exception {
    Object obj2 = null;
    if (obj == null) {
      return null;
    }
    try {
      obj2 = converter.apply(obj);
    } catch (Exception exception) {
      throw new RSBException("NumberValueCast", exception.getMessage());
    }
    return obj2;
  }
}
