package NorvaNo;

/**
 * A point of Ed448 in extended coordinates (X : Y : Z : T): x = X/Z, y = Y/Z and T = XY/Z.
 */
class ProjectivePoint {
	/**
	 * Each coordinate is a field element held as 16 ints.
	 */
	public final int[] x = new int[16];
	public final int[] y = new int[16];
	public final int[] z = new int[16];
	public final int[] t = new int[16];
}
