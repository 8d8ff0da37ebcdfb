/*
 * Reads and writes the body of a TLS ClientHello in wire order: version, 32-byte random, session
 * id, cipher suites, compression methods and extensions. parse reads from a cursor kept in a
 * one-element array and stores the reader's final position back in it; serialize writes the same
 * fields with their length prefixes. getSupportedVersions uses the supported_versions extension
 * when present, and otherwise derives the versions from the legacy version field.
 */
package NorvaNo;

class TlsClientHello {
  public int version = 0;
  public byte[] random = Constants.EMPTY_BYTES;
  public byte[] sessionId = Constants.EMPTY_BYTES;
  public int[] cipherSuites = new int[]{};
  public byte[] compressionMethods = new byte[]{};
  public TlsExtensionList extensions = new TlsExtensionList();
  public byte[] cookie = Constants.EMPTY_BYTES;

  /**
   * cur[0] is the start offset going in and receives the reader's position coming out. Extensions
   * are parsed only when at least 2 bytes remain, so a hello without an extension block still
   * parses.
   */
  public void parse(byte[] msgBody, int[] cur) {
    ProtoWriter reader = new ProtoWriter(msgBody, cur[0], msgBody.length - cur[0]);
    version = reader.readUnsignedShort();
    random = reader.readBytes(32);
    sessionId = reader.readBytes(reader.readByte());

    // The prefix counts bytes and each suite takes 2 bytes, so a prefix of 6 gives three suites.
    cipherSuites = new int[reader.readUnsignedShort() / 2];
    for (int i = 0; i < cipherSuites.length; i++) {
      cipherSuites[i] = reader.readUnsignedShort();
    }

    compressionMethods = new byte[reader.readByte()];
    for (int i = 0; i < compressionMethods.length; i++) {
      compressionMethods[i] = reader.readByte();
    }

    if (reader.remaining() >= 2) {
      extensions.parse(reader);
    }

    cur[0] = reader.position();
  }

  public byte[] serialize() {
    ProtoWriter writer = new ProtoWriter();
    writer.writeUnsignedShort(version);
    writer.writeBytes(random);
    // A null or empty session id is written as a single zero length byte.
    if (sessionId != null && sessionId.length > 0) {
      writer.writeUnsignedByte(sessionId.length);
      writer.writeBytes(sessionId);
    } else {
      writer.writeUnsignedByte(0);
    }

    // The length prefix is in bytes, so three suites are written as 6.
    writer.writeUnsignedShort(2 * cipherSuites.length);
    for (int i = 0; i < cipherSuites.length; i++) {
      writer.writeUnsignedShort(cipherSuites[i]);
    }

    writer.writeUnsignedByte(compressionMethods.length);
    for (int i = 0; i < compressionMethods.length; i++) {
      writer.writeByte(compressionMethods[i]);
    }

    writer.writeBytes(extensions.toByteArray());
    return writer.toByteArray();
  }

  public int[] getSupportedVersions() {
    //43: supported_versions extension
    TlsExtension e = extensions.find(43);
    if (e != null) {
      return e.readVersions();
    } else {
      //0x0303 (771) is TLS 1.2 down to 0x0300 (768) SSL 3.0
      if (version >= 771) {
        // Any version of 771 or above yields this four-entry list, highest first; a version below
        // 768 yields an empty array.
        return new int[]{771, 770, 769, 768};
      } else if (version == 770) {
        return new int[]{770, 769, 768};
      } else if (version == 769) {
        return new int[]{769, 768};
      } else if (version == 768) {
        return new int[]{768};
      } else {
        return new int[]{};
      }
    }
  }
}
