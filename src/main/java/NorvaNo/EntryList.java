/*
 * Encodes a list of SequenceEntry elements as one ASN.1 SEQUENCE: each element is written into a
 * scratch buffer, which is then wrapped with tag 48 and appended to the caller's buffer.
 */
package NorvaNo;

/**
 * ASN.1 EntryList class 
 * 
 */
class EntryList extends Asn1SequenceOf {

	public EntryList() {
		// ASN.1 SEQUENCE tag
		tag = 48;
	}

	/* (non-Javadoc)
	 * @see NorvaNo.Asn1SequenceOf#createElement()
	 */
	@Override
	protected Asn1Type createElement() {
		return new SequenceEntry();
	}
	
	/* (non-Javadoc)
	 * @see NorvaNo.Asn1SequenceOf#encodeTo(NorvaNo.Asn1Buffer)
	 */
	@Override
	public void encodeTo(Asn1Buffer sequenceBuilder) throws CodedException {
		Asn1Buffer entryBuilder = new Asn1Buffer();
		for (int i = 0; i < elements.size(); i++) {
			((SequenceEntry)elements.get(i)).encodeTo(entryBuilder);
		}
		entryBuilder.wrapWithTag(tag);
		sequenceBuilder.write(entryBuilder.toByteArray());
	}

}
