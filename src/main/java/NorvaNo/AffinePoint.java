package NorvaNo;

/**
 * A point of Ed448 in affine coordinates (x, y), each a field element in 16 limbs of 28 bits.
 */
class AffinePoint {
	/**
	 * Sixteen limbs of 28 bits give 448 bits, which is one Ed448 field element.
	 */
	public final int[] x = new int[16];
	public final int[] y = new int[16];
}
