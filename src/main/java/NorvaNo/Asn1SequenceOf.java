package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * An ASN.1 SEQUENCE OF: a tagged list of elements of one type, which createElement makes when
 * the sequence is decoded.
 */
abstract class Asn1SequenceOf implements Asn1Encodable, Asn1Type {

  /**
   * 0x30 is the universal SEQUENCE tag, and subclasses may set another.
   */
  protected int tag = 0x30;
  protected final List<Object> elements = new ArrayList<Object>();

  /** A new, empty element of the sequence's type. */
  protected abstract Asn1Type createElement();

  @Override
  public void encodeTo(Asn1Buffer out) throws CodedException {
    Asn1Buffer content = new Asn1Buffer();
    for (Object element : elements) {
      ((Asn1Encodable) element).encodeTo(content);
    }
    content.wrapWithTag(tag);
    out.write(content.toByteArray());
  }

  @Override
  public void decode(byte[] der, int offset, int length) throws CodedException {
    int[] sequence = Asn1Buffer.readElement(der, offset, offset + length);
    if (sequence[0] != tag) {
      throw new CodedException(222, "Unexpected DER tag " + sequence[0] + ".");
    }
    // Decoding replaces any earlier elements.
    elements.clear();
    int at = sequence[1];
    while (at < sequence[3]) {
      int[] element = Asn1Buffer.readElement(der, at, sequence[3]);
      Asn1Type item = createElement();
      // Each item receives its whole element, tag and length included, as decode expects.
      item.decode(der, at, element[3] - at);
      elements.add(item);
      at = element[3];
    }
  }
}
