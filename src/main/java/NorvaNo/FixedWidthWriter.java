package NorvaNo;

/**
 * A writer that always writes a fixed width, regardless of the value to write.
 */
class FixedWidthWriter extends ValueWriter {

    /**
     * Always writes two bits, whatever the value.
     */
    public FixedWidthWriter() {
        this.bytes = 2;
    }

    @Override
    public void writeTo(ByteOutputStream stream) throws ZlibFormatException {
        stream.writeBits(this.value, this.bytes);
    }

}
