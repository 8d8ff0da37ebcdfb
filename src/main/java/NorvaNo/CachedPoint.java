package NorvaNo;

/**
 * A point ready to be added, with its denominator z: the coordinates are (X, Y, d*T) of extended
 * coordinates, z is Z.
 */
class CachedPoint {
	public final TablePoint coordinates = new TablePoint();
	/**
	 * Z, held as sixteen int limbs.
	 */
	public final int[] z = new int[16];
}
