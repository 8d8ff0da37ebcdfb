package NorvaNo;

/**
 * A value that writes its DER encoding (tag, length and content) to a buffer.
 */
interface Asn1Encodable {

  /**
   * The encoding is appended to out, so values written in turn follow one another.
   */
  void encodeTo(Asn1Buffer out) throws CodedException;
}
