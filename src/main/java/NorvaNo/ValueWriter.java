package NorvaNo;

/**
 * A value that writes itself into a bit stream in a given number of bits.
 */
abstract class ValueWriter {

    /** The value to write. */
    protected int value;

    /** How many bits of the value are written. */
    protected int bytes;

    /** Writes the value into the stream. */
    public abstract void writeTo(ByteOutputStream stream) throws ZlibFormatException;
}
