package NorvaNo;

import java.math.BigDecimal;
import java.nio.charset.Charset;

/**
 * Converts values to strings, numbers, bytes, booleans, decimals and Clock values. Each method
 * takes a default value. subValue picks an element by index.
 */
public interface ValueConverter
{
  String asString(Object value, String defaultValue) throws Exception;
  long asLong(Object value, long defaultValue) throws Exception;
  int asInt(Object value, int defaultValue) throws Exception;
  byte[] asBytes(Object value, Charset encoding, byte[] defaultValue) throws Exception;
  boolean asBoolean(Object value, boolean defaultValue) throws Exception;
  double asDouble(Object value, double defaultValue) throws Exception;
  BigDecimal asDecimal(Object value, BigDecimal defaultValue) throws Exception;
  Clock asClock(Object value, Clock defaultValue) throws Exception;
  Object subValue(Object value, int index, int defaultType, Object data) throws Exception;
}
