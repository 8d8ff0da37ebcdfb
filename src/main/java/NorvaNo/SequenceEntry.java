package NorvaNo;

/**
 * One element of an {@link EntryList}, of any type: kept as its whole DER encoding (tag, length
 * and content) and written back unchanged.
 */
class SequenceEntry implements Asn1Encodable, Asn1Type {

  private byte[] encoding = Constants.EMPTY_BYTES;

  @Override
  public void decode(byte[] der, int offset, int length) throws CodedException {
    int[] element = Asn1Buffer.readElement(der, offset, offset + length);
    // This copies from offset up to element[3], where the element read ends, so the tag and length
    // stay with the content.
    encoding = new byte[element[3] - offset];
    System.arraycopy(der, offset, encoding, 0, encoding.length);
  }

  @Override
  public void encodeTo(Asn1Buffer out) {
    out.write(encoding);
  }
}
