/*
 * Holds one TLS extension as a numeric type plus its encoded body in data. Each setter builds a
 * body with ProtoWriter, usually adding a 1- or 2-byte length prefix through encodeVector, and
 * sets the type to match. The getters use ProtoWriter as a reader over data and assume it holds
 * the layout their setter writes. Some bodies, such as setVersion and setKeyShare, are written
 * without an outer prefix, while their list counterparts have one.
 */
package NorvaNo;

import java.util.Vector;

class TlsExtension {
   /**
    * Type 0 is reported as ServerName by typeName until a setter changes it.
    */
   public int type = 0;
   public byte[] data;

   public TlsExtension() {
      this.data = Constants.EMPTY_BYTES;
   }

   public TlsExtension(int type, byte[] data) {
      this.data = Constants.EMPTY_BYTES;
      this.type = type;
      this.data = data;
   }

   /**
    * The given bytes are wrapped with a length prefix of lengthSize bytes (1 or 2). Any other size
    * stores them bare.
    */
   public TlsExtension(int type, byte[] data, int lengthSize) {
      this.data = Constants.EMPTY_BYTES;
      this.type = type;
      this.encodeVector(data, lengthSize);
   }

   /**
    * setMaxEarlyData uses type 42, which is not listed here, so toString returns "Unknown(42)".
    */
   public String typeName() {
      switch(this.type) {
      case 0:
         return "ServerName";
      case 10:
         return "SupportedGroups";
      case 13:
         return "SignatureAlgorithm";
      case 16:
         return "ALPN";
      case 23:
         return "ExtendedMasterSecret";
      case 35:
         return "SessionTicket";
      case 41:
         return "PreSharedKey";
      case 43:
         return "SupportedVersions";
      case 44:
         return "Cookie";
      case 51:
         return "KeyShare";
      case 57:
         return "QUICTransportsParameter";
      default:
         return "Unknown(" + this.type + ")";
      }
   }

   public int[] readVersions() {
      if (this.type == 43) {
         ProtoWriter pr = new ProtoWriter(this.data);
         // The first byte is the list length in bytes, and each version takes two bytes, so a
         // length byte of 4 gives two versions. Any type other than 43 gives an empty array.
         int[] versions = new int[pr.readUnsignedByte() / 2];

         for(int i = 0; i < versions.length; ++i) {
            versions[i] = pr.readUnsignedShort() & '\uffff';
         }

         return versions;
      } else {
         return new int[0];
      }
   }

   /**
    * Each version is written as two bytes behind a 1-byte length, so two versions produce a 5-byte
    * body starting with 4.
    */
   public void setVersions(Vector versions) {
      ProtoWriter pr = new ProtoWriter();

      for(int i = 0; i < versions.size(); ++i) {
         pr.writeUnsignedShort((Integer)versions.get(i));
      }

      this.type = 43;
      this.encodeVector(pr.toByteArray(), 1);
   }

   /**
    * A single version is stored with no length prefix, which is the bare form that
    * getSelectedVersion and getFirstVersion read.
    */
   public void setVersion(int version) {
      ProtoWriter pr = new ProtoWriter();
      pr.writeUnsignedShort(version);
      this.type = 43;
      this.data = pr.toByteArray();
   }

   public int getFirstVersion() {
      // The first two bytes are read big-endian, so 0x01, 0x02 gives 258. Any type other than 43
      // gives 0.
      return this.type == 43 ? (this.data[0] & 255) << 8 | (this.data[1] & 255) : 0;
   }

   /**
    * Each comma-separated name is written as a length byte plus its ASCII bytes, and names over
    * 255 characters are skipped. The list gets a 2-byte prefix, so "ab" becomes 00 03 02 'a' 'b'.
    */
   public void setAlpnProtocols(String protocols) {
      String[] array = ByteUtils.split(protocols, ",");
      ProtoWriter pr = new ProtoWriter();

      for(int i = 0; i < array.length; ++i) {
         if (array[i].length() <= 255) {
            pr.writeByte((byte)(array[i].length() & 255));
            pr.writeBytes(ByteUtils.toAsciiBytes(array[i]));
         }
      }

      this.type = 16;
      this.encodeVector(pr.toByteArray(), 2);
   }

   public void setSupportedGroups(Vector groups) {
      ProtoWriter pr = new ProtoWriter();

      for(int i = 0; i < groups.size(); ++i) {
         pr.writeUnsignedShort((Integer)groups.get(i));
      }

      this.type = 10;
      this.encodeVector(pr.toByteArray(), 2);
   }

   /**
    * After the 2-byte prefix is stripped, two-byte group codes are read until the stripped bytes
    * run out.
    */
   public Vector getSupportedGroups() {
      Vector groups = new Vector();
      ProtoWriter pr = new ProtoWriter(this.decodeVector(this.data, 2));

      while(pr.remaining() > 0) {
         groups.add(pr.readUnsignedShort());
      }

      return groups;
   }

   /**
    * groups and keyExchange are matched by index, so keyExchange needs at least as many entries as
    * groups. Each share is written as group, key length and key bytes.
    */
   public void setKeyShares(Vector groups, Vector keyExchange) {
      ProtoWriter pr = new ProtoWriter();

      for(int i = 0; i < groups.size(); ++i) {
         pr.writeUnsignedShort((Integer)groups.get(i));
         pr.writeUnsignedShort(((byte[])((byte[])keyExchange.get(i))).length);
         pr.writeBytes((byte[])((byte[])keyExchange.get(i)));
      }

      this.type = 51;
      this.encodeVector(pr.toByteArray(), 2);
   }

   public void setKeyShare(int namedGroup, byte[] keyExchange) {
      ProtoWriter pr = new ProtoWriter();
      pr.writeUnsignedShort(namedGroup);
      pr.writeUnsignedShort(keyExchange.length);
      // An empty key is written with length 0 and no key bytes.
      if (keyExchange.length > 0) {
         pr.writeBytes(keyExchange);
      }

      this.type = 51;
      this.data = pr.toByteArray();
   }

   public void setCookie(byte[] cookie) {
      this.type = 44;
      this.encodeVector(cookie, 2);
   }

   public byte[] getCookie() {
      return this.decodeVector(this.data, 2);
   }

   public void setServerName(String name) {
      byte[] nameByte = ByteUtils.toBytes(name);
      ProtoWriter pr = new ProtoWriter();
      // The server-name list length counts the type byte, the 2-byte name length and the name, so
      // an 11-byte name writes 14 and the body totals 16 bytes.
      pr.writeUnsignedShort(1 + 2 + nameByte.length);
      pr.writeUnsignedByte(0);
      pr.writeUnsignedShort(nameByte.length);
      pr.writeBytes(nameByte);
      this.type = 0;
      this.data = pr.toByteArray();
   }

   public void setSignatureAlgorithms(String algorithms) {
      String[] algs = ByteUtils.split(algorithms, ",", true, false);
      ProtoWriter pr = new ProtoWriter();

      for(int i = 0; i < algs.length; ++i) {
         pr.writeUnsignedShort(SignatureAlgorithms.codeOf(algs[i]));
      }

      this.type = 13;
      this.encodeVector(pr.toByteArray(), 2);
   }

   public Vector getSignatureAlgorithms() {
      Vector codes = new Vector();
      ProtoWriter pr = new ProtoWriter(this.data);
      // A 2-byte byte length comes first, and halving it gives the number of two-byte codes.
      int len = pr.readUnsignedShort() / 2;

      for(int i = 0; i < len; ++i) {
         codes.add(pr.readUnsignedShort());
      }

      return codes;
   }

   /**
    * Only a 2-byte identity index is stored, with no identity or binder data.
    */
   public void setPreSharedKey(int id) {
      ProtoWriter pr = new ProtoWriter();
      pr.writeUnsignedShort(id);
      this.type = 41;
      this.data = pr.toByteArray();
   }

   public int getSelectedVersion() {
      ProtoWriter pr = new ProtoWriter(this.data);
      return pr.readUnsignedShort();
   }

   public Vector<PskIdentity> getPskIdentities() {
      Vector<PskIdentity> list = new Vector();
      ProtoWriter pr = new ProtoWriter(this.data);
      // read the list length prefix so the binders that follow are not parsed as identities
      int listLen = pr.readUnsignedShort();
      int end = pr.remaining() - listLen;

      while(pr.remaining() > end) {
         PskIdentity psk = new PskIdentity();
         psk.value = pr.readUnsignedShort();
         psk.identity = pr.readBytes(pr.readUnsignedShort());
         list.add(psk);
      }

      return list;
   }

   public int getSelectedIdentity() {
      ProtoWriter pr = new ProtoWriter(this.data);
      return pr.readUnsignedShort();
   }

   /**
    * Reads from offset 0 with no list-length prefix, unlike getPskIdentities, so data must start
    * directly with an identity.
    */
   public PskIdentity getFirstPskIdentity() {
      PskIdentity psk = new PskIdentity();
      ProtoWriter pr = new ProtoWriter(this.data);
      psk.value = pr.readUnsignedShort();
      psk.identity = pr.readBytes(pr.readUnsignedShort());
      return psk;
   }

   /**
    * The limit is written with writeInt under type 42.
    */
   public void setMaxEarlyData(int maxLength) {
      ProtoWriter pw = new ProtoWriter();
      pw.writeInt(maxLength);
      this.type = 42;
      this.data = pw.toByteArray();
   }

   private void encodeVector(byte[] data, int lengthSize) {
      ProtoWriter pw = new ProtoWriter();
      if (lengthSize == 1) {
         pw.writeUnsignedByte(data.length);
      }

      if (lengthSize == 2) {
         pw.writeUnsignedShort(data.length);
      }

      pw.writeBytes(data);
      this.data = pw.toByteArray();
   }

   /**
    * A length size other than 1 or 2 returns an empty array rather than the data.
    */
   private byte[] decodeVector(byte[] data, int lengthSize) {
      ProtoWriter pr = new ProtoWriter(data);
      if (lengthSize == 1) {
         return pr.readBytes(pr.readUnsignedByte());
      } else {
         return lengthSize == 2 ? pr.readBytes(pr.readUnsignedShort()) : Constants.EMPTY_BYTES;
      }
   }

   @Override
   public String toString() {
      return this.typeName();
   }
}
