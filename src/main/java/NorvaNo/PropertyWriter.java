/*
 * Encodes parallel lists of MQTT 5 property names and values into one properties block. write
 * looks up each name in PROPERTIES, ignoring case. It writes that entry's identifier byte, then
 * the value in the entry's wire type, into a scratch ProtoWriter. Only after the whole block is
 * built is its byte count known, so that count goes to out first as a variable byte integer,
 * followed by the block bytes.
 */
package NorvaNo;

import java.nio.charset.StandardCharsets;

/**
 * Writes MQTT 5 properties: the byte length of the block as a variable byte integer, then each
 * property as its identifier and its value in the width the specification gives it.
 */
public class PropertyWriter
{
  /**
   * These codes only tag the value type in PROPERTIES; VARINT, UTF8, BINARY and PAIR are not byte
   * widths.
   */
  private static final int BYTE = 1, SHORT = 2, INT = 4, VARINT = 5, UTF8 = 6, BINARY = 7, PAIR = 8;

  // Name, identifier and value type of each MQTT 5 property.
  private static final Object[][] PROPERTIES = {
    { "PayloadFormatIndicator", 0x01, BYTE }, { "MessageExpiryInterval", 0x02, INT },
    { "ContentType", 0x03, UTF8 }, { "ResponseTopic", 0x08, UTF8 },
    { "CorrelationData", 0x09, BINARY }, { "SubscriptionIdentifier", 0x0B, VARINT },
    { "SessionExpiryInterval", 0x11, INT }, { "AssignedClientIdentifier", 0x12, UTF8 },
    { "ServerKeepAlive", 0x13, SHORT }, { "AuthenticationMethod", 0x15, UTF8 },
    { "AuthenticationData", 0x16, BINARY }, { "RequestProblemInformation", 0x17, BYTE },
    { "WillDelayInterval", 0x18, INT }, { "RequestResponseInformation", 0x19, BYTE },
    { "ResponseInformation", 0x1A, UTF8 }, { "ServerReference", 0x1C, UTF8 },
    { "ReasonString", 0x1F, UTF8 }, { "ReceiveMaximum", 0x21, SHORT },
    { "TopicAliasMaximum", 0x22, SHORT }, { "TopicAlias", 0x23, SHORT },
    { "MaximumQoS", 0x24, BYTE }, { "RetainAvailable", 0x25, BYTE },
    { "UserProperty", 0x26, PAIR }, { "MaximumPacketSize", 0x27, INT },
    { "WildcardSubscriptionAvailable", 0x28, BYTE }, { "SubscriptionIdentifierAvailable", 0x29, BYTE },
    { "SharedSubscriptionAvailable", 0x2A, BYTE } };

  /**
   * names and values are parallel lists. A UserProperty value is "key=value" text; an unknown name
   * is refused.
   */
  public static void write(ProtoWriter out, PropertyList names, PropertyList values) {
    ProtoWriter block = new ProtoWriter();
    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.get(i);
      Object value = values.get(i);
      // An unknown name throws code 502 while the entries are still in the scratch block, so
      // nothing at all reaches out.
      Object[] def = find(name);
      block.writeByte((Integer)def[1]);
      switch ((Integer)def[2]) {
        // Numeric kinds need a Number value; a byte outside 0..255 or a short outside 0..65535
        // throws IllegalArgumentException.
        case BYTE: block.writeUnsignedByte(((Number)value).intValue()); break;
        case SHORT: block.writeUnsignedShort(((Number)value).intValue()); break;
        case INT: block.writeInt(((Number)value).intValue()); break;
        case VARINT: block.writeVarInt(((Number)value).intValue()); break;
        case BINARY:
          writeBinary(block, value instanceof byte[] ? (byte[])value
            : String.valueOf(value).getBytes(StandardCharsets.UTF_8));
          break;
        case PAIR:
          // The pair splits at the first '=': "a=b=c" gives key "a" and value "b=c", and text
          // without '=' gives an empty value.
          String pair = String.valueOf(value);
          int eq = pair.indexOf('=');
          writeBinary(block, (eq < 0 ? pair : pair.substring(0, eq)).getBytes(StandardCharsets.UTF_8));
          writeBinary(block, (eq < 0 ? "" : pair.substring(eq + 1)).getBytes(StandardCharsets.UTF_8));
          break;
        // UTF8 lands here: the text goes out as UTF-8 with a two-byte length, the same as binary
        // data.
        default:
          writeBinary(block, String.valueOf(value).getBytes(StandardCharsets.UTF_8));
          break;
      }
    }
    // Example: ServerKeepAlive (1+2 bytes) plus ContentType "json" (1+2+4 bytes) makes 10 bytes,
    // so the length prefix is the single byte 10.
    byte[] bytes = block.toByteArray();
    out.writeVarInt(bytes.length);
    out.writeBytes(bytes);
  }

  /**
   * The data must be at most 65535 bytes, or the length write throws.
   */
  private static void writeBinary(ProtoWriter out, byte[] data) {
    out.writeUnsignedShort(data.length);
    out.writeBytes(data);
  }

  private static Object[] find(String name) {
    for (Object[] def : PROPERTIES)
      if (((String)def[0]).equalsIgnoreCase(name)) return def;
    throw new ZlibFormatException(502, "Unknown MQTT property: " + name + ".");
  }
}
