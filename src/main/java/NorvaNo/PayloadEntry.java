package NorvaNo;

import java.util.Vector;

/**
 * One entry of the list that may end a {@link Payload}: a DER element kept as its tag and its
 * content, for the reader of the payload to decode.
 */
class PayloadEntry {
    public int tag;
    /**
     * Empty rather than null until readFrom runs.
     */
    public byte[] content = Constants.EMPTY_BYTES;

    public void readFrom(ResponseReader rdr) {
        tag = rdr.peekTag();
        content = rdr.readContent();
    }

    /** Reads every element left in the current record as an entry. */
    public static void readAll(ResponseReader rdr, Vector<PayloadEntry> items) {
        // Reads until the reader has no more elements; entries are appended after whatever items
        // already holds.
        while (rdr.hasMore()) {
            PayloadEntry entry = new PayloadEntry();
            entry.readFrom(rdr);
            items.add(entry);
        }
    }
}
