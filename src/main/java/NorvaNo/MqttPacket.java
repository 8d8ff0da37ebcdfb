package NorvaNo;

import java.nio.charset.StandardCharsets;

/**
 * An MQTT control packet: the packet type and flags of its fixed header and its body, written or
 * read at a position. getLength() is the body length: -1 while a packet is being built, set when
 * it is encoded or read. encode() gives the fixed header (type and flags byte, then the body
 * length as a variable byte integer) followed by the body.
 */
public class MqttPacket
{
  protected int packetType;
  protected int packetFlags;
  private ProtoWriter body;
  private int length;

  /** A packet to build. */
  public MqttPacket() {
    body = new ProtoWriter();
    length = -1;
  }

  /** A received packet: its fixed header is read, the position is at the start of the body. */
  public MqttPacket(byte[] packet) {
    ProtoWriter in = new ProtoWriter(packet);
    int first = in.readUnsignedByte();
    packetType = first >> 4;
    packetFlags = first & 0x0F;
    length = in.readVarInt();
    body = new ProtoWriter(in.readBytes(length));
  }

  public int getLength() {
    return length;
  }

  public int getPosition() {
    return body.position();
  }

  public int readShort() {
    return body.readUnsignedShort();
  }

  public int readVarInt() {
    return body.readVarInt();
  }

  public byte[] readBytes(int count) {
    return body.readBytes(count);
  }

  public void writeByte(int value) {
    body.writeByte(value);
  }

  public void writeBytes(byte[] data) {
    body.writeBytes(data);
  }

  /** A UTF-8 string preceded by its byte length in two bytes. */
  public void writeString(String value) {
    byte[] b = value.getBytes(StandardCharsets.UTF_8);
    body.writeUnsignedShort(b.length);
    body.writeBytes(b);
  }

  public byte[] encode() {
    byte[] content = body.toByteArray();
    length = content.length;
    ProtoWriter out = new ProtoWriter();
    out.writeByte((packetType << 4) | (packetFlags & 0x0F));
    out.writeVarInt(length);
    out.writeBytes(content);
    return out.toByteArray();
  }
}
