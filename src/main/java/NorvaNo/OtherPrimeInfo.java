/*
 * Writes and reads one OtherPrimeInfo as DER; encodeTo and decode keep the same order (prime,
 * exponent, coefficient), and decode replaces the fields only after all three integers have been
 * read.
 */
package NorvaNo;

import java.math.BigInteger;

/**
 * The OtherPrimeInfo of a multi-prime RSA private key (RFC 8017): SEQUENCE { prime INTEGER,
 * exponent INTEGER, coefficient INTEGER }.
 */
class OtherPrimeInfo implements Asn1Encodable, Asn1Type {

  public BigInteger prime = BigInteger.ZERO;
  public BigInteger exponent = BigInteger.ZERO;
  public BigInteger coefficient = BigInteger.ZERO;

  @Override
  public void encodeTo(Asn1Buffer out) {
    // The integers go into a separate buffer first so the SEQUENCE tag can be wrapped around their
    // finished content.
    Asn1Buffer content = new Asn1Buffer();
    content.writeInteger(prime);
    content.writeInteger(exponent);
    content.writeInteger(coefficient);
    content.wrapWithTag(0x30);
    out.write(content.toByteArray());
  }

  @Override
  public void decode(byte[] der, int offset, int length) throws CodedException {
    // As used here, the returned array holds the element's tag, content start, content length and
    // end offset.
    int[] sequence = Asn1Buffer.readElement(der, offset, offset + length);
    if (sequence[0] != 0x30) {
      throw new CodedException(222, "OtherPrimeInfo must be a SEQUENCE.");
    }
    BigInteger[] values = new BigInteger[3];
    int at = sequence[1];
    for (int i = 0; i < 3; i++) {
      // Each INTEGER is searched for from the end of the previous one, bounded by the end of the
      // SEQUENCE.
      int[] element = Asn1Buffer.readElement(der, at, sequence[3]);
      // An empty INTEGER is refused here, so it fails with this error rather than in the
      // BigInteger constructor.
      if (element[0] != 0x02 || element[2] == 0) {
        throw new CodedException(222, "OtherPrimeInfo holds three INTEGERs.");
      }
      byte[] content = new byte[element[2]];
      System.arraycopy(der, element[1], content, 0, content.length);
      values[i] = new BigInteger(content);
      at = element[3];
    }
    prime = values[0];
    exponent = values[1];
    coefficient = values[2];
  }
}
