/*
 * ASN.1 SEQUENCE OF OtherPrimeInfo that checks the type of each element while encoding.
 */
package NorvaNo;

/**
 * This class implements a SequenceOf for OtherPrimeInfo elements.
 */
class OtherPrimeInfosSequence extends Asn1SequenceOf {

  public OtherPrimeInfosSequence() {
    // 48 is the DER tag byte 0x30 for a constructed SEQUENCE.
    tag = 48;
  }

  @Override
  public void encodeTo(Asn1Buffer asn1Out) throws CodedException {
    // Elements are encoded into a scratch buffer first, so the tag wrap covers their full length.
    // If an element has the wrong type, nothing reaches asn1Out.
    Asn1Buffer toHere = new Asn1Buffer();

    // write elements to buffer
    for (int i = 0; i < elements.size(); i++) {
      if (elements.get(i) instanceof OtherPrimeInfo) {
        ((Asn1Encodable) elements.get(i)).encodeTo(toHere);
      } else {
        throw new CodedException(222,
            "Type validation error in OtherPrimeInfos.");
      }
    }
    toHere.wrapWithTag(tag);
    asn1Out.write(toHere.toByteArray());

  }

  @Override
  protected Asn1Type createElement() {
    return new OtherPrimeInfo();
  }
}
