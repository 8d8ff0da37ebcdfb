package NorvaNo;

/**
 * An ASN.1 value that is read from its DER encoding.
 */
interface Asn1Type {

  /** Reads the value from the DER element (tag, length, content) at offset. */
  void decode(byte[] der, int offset, int length) throws CodedException;
}
