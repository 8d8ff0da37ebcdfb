package NorvaNo;

/**
 * Option flags sent as an ASN.1 BIT STRING; bit 0 is the high bit of the first byte.
 */
class OptionSet {
    public byte[] bits = new byte[0];

    public void load(ResponseReader reader) {
        bits = reader.readBitString();
    }
}
