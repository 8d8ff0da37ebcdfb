/*
 * Provides little-endian decoding of integers, floating-point values and strings on top of an
 * abstract byte source whose subclasses supply readByte, hasMore and readIntoRange. Instance
 * readers pull bytes through readInto, which forwards to readIntoRange at offset zero. Most of
 * them go into one shared 128-byte scratch array via fillBuffer. Static helpers decode values
 * already held in a caller's array at a given offset. Because the scratch array is reused, each
 * instance read overwrites the bytes returned by the previous one.
 */
package NorvaNo;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Base class for byte reading. Concrete classes implement the methods that read the raw bytes.
 */
public abstract class ByteReader {

	/**
	 * Requests of up to this many bytes reuse the scratch array; longer ones get a freshly
	 * allocated array.
	 */
	private final int bufferSize = 128;

	/**
	 * Shared scratch array returned by fillBuffer; its contents stay valid only until the next
	 * fillBuffer call on this reader.
	 */
	private byte[] buffer = new byte[bufferSize];

	protected ByteReader() {
	}

	/**
	 * Reads a byte and returns it as an integer.
	 */
	abstract public int readByte() throws IOException;

	/**
	 * Determines if there are more bytes available.
	 */
	abstract public boolean hasMore() throws IOException;

	/**
	 * Reads up to length bytes and stores them at the start of the buffer array.
	 * 
	 * @param buffer
	 * @param length
	 * @return the value returned by {@link #readIntoRange(byte[], int, int)}
	 * @throws IOException
	 */
	public int readInto(byte[] buffer, int length) throws IOException {
		return this.readIntoRange(buffer, 0, length);
	}

	/**
	 * Reads up to length bytes and stores them in the buffer array starting at offset.
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 * @throws IOException
	 */
	public abstract int readIntoRange(byte[] buffer, int offset, int length) throws IOException;

	public int readUnsignedByte() throws IOException {
		byte[] number = this.fillBuffer(1);
		// Masking with 0xff turns the signed byte into 0..255, e.g. byte -1 gives 255.
		return (number[0] & 0xff);
	}

	public int readUnsignedShort() throws IOException {
		byte[] number = this.fillBuffer(2);
		// Little-endian: the first byte read is the low byte, so bytes 0x34, 0x12 give 0x1234
		// (4660).
		return ((number[1] << 8) & 0xff00 | number[0] & 0xff);
	}

	public int readUnsigned24() throws IOException {
		byte[] number = this.fillBuffer(3);
		return ((number[2] << 16) & 0xff0000 | (number[1] << 8) & 0xff00 | number[0] & 0xff);
	}

	public int readInt() throws IOException {
		byte[] number = this.fillBuffer(4);
		// Bit 31 is kept, so the result is signed: bytes 0xff 0xff 0xff 0xff give -1.
		return ((number[3] << 24) & 0xff000000 | (number[2] << 16) & 0xff0000 | (number[1] << 8) & 0xff00
				| number[0] & 0xff);
	}

	public long readLong() throws IOException {
		byte[] number = this.fillBuffer(8);
		// Each byte is widened to long before shifting, because an int shift distance of 32 or
		// more would wrap; the masks drop the sign bits that widening copies in.
		return (((long) number[7] << 56) & 0xff00000000000000L | ((long) number[6] << 48) & 0x00ff000000000000L
				| ((long) number[5] << 40) & 0x0000ff0000000000L | ((long) number[4] << 32) & 0x000000ff00000000L
				| ((long) number[3] << 24) & 0x00000000ff000000L | ((long) number[2] << 16) & 0x0000000000ff0000L
				| ((long) number[1] << 8) & 0x000000000000ff00L | (long) number[0] & 0x00000000000000ffL);
	}

	public byte[] readBytes(int length) throws IOException {
		byte[] bytes = new byte[length];
		this.readInto(bytes, length);
		return bytes;
	}

	public String readString(int length, Charset encoding) throws IOException {
		// For lengths above 128 fillBuffer returns an array of exactly length bytes; for shorter
		// lengths only the first length bytes of the scratch array are decoded.
		byte[] bytes = this.fillBuffer(length);
		return ByteReader.decodeString(bytes, 0, length, encoding);
	}

	public static float readFloat(byte[] bytes) throws IOException {
		return ByteReader.readFloatAt(bytes, 0);
	}

	public static float readFloatAt(byte[] bytes, int offset) throws IOException {
		// Same little-endian layout as readInt, reading bytes offset to offset+3; the bit pattern
		// is reinterpreted as an IEEE 754 float, not converted.
		return (Float.intBitsToFloat(bytes[3 + offset] << 24 & 0xff000000 | bytes[2 + offset] << 16 & 0xff0000
				| bytes[1 + offset] << 8 & 0xff00 | bytes[0 + offset] & 0xff));
	}

	public static double readDouble(byte[] bytes) throws IOException {
		return ByteReader.readDoubleAt(bytes, 0);
	}

	public static double readDoubleAt(byte[] bytes, int offset) throws IOException {
		// Assembles a little-endian 64-bit pattern from bytes offset to offset+7, one byte per
		// step, then reinterprets it as a double.
		long bits = ((long) bytes[7 + offset] << 56) & 0xff00000000000000L;
		bits = bits | ((long) bytes[6 + offset] << 48) & 0x00ff000000000000L;
		bits = bits | ((long) bytes[5 + offset] << 40) & 0x0000ff0000000000L;
		bits = bits | ((long) bytes[4 + offset] << 32) & 0x000000ff00000000L;
		bits = bits | ((long) bytes[3 + offset] << 24) & 0x00000000ff000000L;
		bits = bits | ((long) bytes[2 + offset] << 16) & 0x0000000000ff0000L;
		bits = bits | ((long) bytes[1 + offset] << 8) & 0x000000000000ff00L;
		bits = bits | ((long) bytes[0 + offset]) & 0x00000000000000ffL;
		return Double.longBitsToDouble(bits);
	}

	public static int readUnsignedByteAt(byte[] bytes, int offset) throws IOException {
		return (bytes[offset] & 0xff);
	}

	public static int readUnsigned24At(byte[] bytes, int offset) throws IOException {
		return (bytes[2 + offset] << 16 & 0xff0000 | bytes[1 + offset] << 8 & 0xff00 | bytes[0 + offset] & 0xff);
	}

	public static String decodeString(byte[] bytes, int offset, int length, Charset encoding) throws IOException {
		String result = null;

		// A null array yields null rather than an exception.
		if (bytes == null) {
			result = null;
		} else {
			try {
				result = new String(bytes, offset, length, encoding);
			} catch (Exception e) {
                // Any decoding failure, including an offset or length outside the array, is
                // rethrown as an IOException carrying the original cause.
                throw new IOException(null,e);
			}
		}

		return result;
	}

	protected byte[] fillBuffer(int length) throws IOException {
		// Example: length 4 reads into the shared array and returns it; length 200 goes through
		// readBytes to a new 200-byte array.
		if (length <= this.bufferSize) {
			this.readInto(this.buffer, length);
			return this.buffer;
		} else {
			return this.readBytes(length);
		}
	}
}
