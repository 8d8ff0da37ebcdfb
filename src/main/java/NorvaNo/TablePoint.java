package NorvaNo;

/**
 * A point ready to be added: u = X, v = Y and w = d*T, over a common denominator (1 once it is
 * normalized, giving x, y and d*x*y).
 */
class TablePoint {
	public final int[] u = new int[16];
	public final int[] v = new int[16];
	/**
	 * Each value takes 16 ints. The arrays are final, so a point is reused by writing into them.
	 */
	public final int[] w = new int[16];
}
