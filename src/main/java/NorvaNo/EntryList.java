package NorvaNo;

import java.util.Vector;

/**
 * ASN.1 EntryList class 
 * 
 */
class EntryList extends Asn1Element {
	Vector entries = new Vector();

	/**
	 * 48 is 0x30, the DER SEQUENCE tag with the constructed bit set.
	 */
	public EntryList() {
		// ASN.1 SEQUENCE tag
		tag = 48;
	}

	/* (non-Javadoc)
	 * @see NorvaNo.Asn1Element#parseContent(byte[], int)
	 */
	@Override
	protected int parseContent(byte[] buf, int offset) {
		// Keeps parsing entries until the buffer ends, so everything after offset is treated as
		// part of the sequence.
		while (offset < buf.length) {
			SequenceEntry entry = new SequenceEntry();
			offset = entry.parse(buf, offset);
			entries.add(entry);
		}
		return skipTrailing(buf, offset);
	}
	
	/* (non-Javadoc)
	 * @see NorvaNo.Asn1Element#writeEntries(NorvaNo.DerWriter)
	 */
	@Override
	public void writeEntries(DerWriter sequenceBuilder) throws ZlibFormatException {
		// All entries are written into a separate buffer first, so the tag and length wrap only
		// the content.
		DerWriter entryBuilder = new DerWriter();
		for (int i = 0; i < entries.size(); i++) {
			((SequenceEntry)entries.get(i)).writeTo(entryBuilder);
		}
		entryBuilder.wrap(tag);
		sequenceBuilder.append(entryBuilder.toBytes());
	}

}
