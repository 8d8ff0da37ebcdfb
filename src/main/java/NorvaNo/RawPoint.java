package NorvaNo;

/**
 * A point of Ed448 in its 57-byte encoding (RFC 8032): y little-endian, with the sign of x in the
 * top bit of the last byte.
 */
class RawPoint {
	/**
	 * Always 57 bytes. The array is final, but its bytes can still be written.
	 */
	public final byte[] encoded = new byte[57];
}
