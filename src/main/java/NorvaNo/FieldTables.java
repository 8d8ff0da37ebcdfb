/*
 * Lazily builds process-wide point tables from one base point, each table guarded by
 * double-checked locking on its own lock. initStatics must run first, loading the base point and
 * deriving the affine and projective copies that buildBitPolyTables and computeTables start from.
 * initTables fills precomputedTables and, as side effects, fieldElements and the three size
 * fields; initBitPolyTables fills bitPolyTables with successive doublings.
 */
package NorvaNo;

class FieldTables {
	public static ModulusParams parameterSet = null;
	
	public static volatile TablePoint[] precomputedTables = null;
	
	public static volatile AffinePoint[] bitPolyTables;


	public static int[] fieldElements;
	
	public static int rowCount;
	
	public static int columnCount;
	
	public static int blockSize;

	private static RawPoint tableSource = new RawPoint();
	
	private static AffinePoint cacheSource = new AffinePoint();
	
	private static ProjectivePoint interpolationSource = new ProjectivePoint();
	
	private static final int[] moduli =
	{ 
	    1420278541,
	    -595116691,
	    1916432554,
	    -560775795,
	    1361693039,
	    1001465014,
	    -2093622250
	};

	/**
	 * This field is volatile, and it is replaced by autoboxing when set to true. The lock and
	 * the second check inside it stop the setup from running twice.
	 */
	private static volatile Boolean tableSrcInit = new Boolean(false);
	
	private static Object initLock = new Object();
	
	private static Object tablesLock = new Object();
	
	private static Object bitPolyLock = new Object();


	public static void initStatics() throws AuthException {
		if (!tableSrcInit.booleanValue()) {
			synchronized (initLock) {
				if (!tableSrcInit.booleanValue()) {
					FieldMath.loadBasePoint(tableSource);
					FieldMath.toAffine(cacheSource, tableSource);
					FieldMath.toProjective(interpolationSource, cacheSource);
					// Written last, so a thread whose volatile read sees true also sees the three
					// filled points.
					tableSrcInit = true;
				}
			}
		}
	}

	public static void initTables() throws AuthException {
		if (precomputedTables == null || precomputedTables.length == 0) {
			synchronized (tablesLock) {
				if (precomputedTables == null ||
						precomputedTables.length == 0) {
					// 8 × 4 × 14 = 448 clears computeTables' minimum of 446, gives 448 / 32 + 1 =
					// 15 words in m_w, and yields 8 << 3 = 64 table entries.
					FieldTables.rowCount = 8;
					FieldTables.columnCount = 4;
					FieldTables.blockSize = 14;
					precomputedTables = computeTables(rowCount, columnCount,
							blockSize);
				}
			}
		}
	}


	public static void initBitPolyTables() throws AuthException {
		if (bitPolyTables == null || bitPolyTables.length == 0) {
			synchronized (bitPolyLock) {
				if (bitPolyTables == null || bitPolyTables.length == 0) {
					bitPolyTables = buildBitPolyTables();
				}
			}
		}
	}

	/**
	 * An existing non-empty array is returned as is; otherwise entry 0 copies cacheSource and
	 * entry i is that point doubled i times, and the 448 entries are left for initBitPolyTables to
	 * store.
	 */
	public static AffinePoint[] buildBitPolyTables() throws AuthException {
		if (bitPolyTables != null && bitPolyTables.length != 0) {
			return bitPolyTables;
		}
		AffinePoint r = new AffinePoint();
		FieldMath.copy(r, cacheSource);
		AffinePoint[] k = new AffinePoint[448];
		for (int i = 0; i < k.length; i++) {
			k[i] = new AffinePoint();
		}
		FieldMath.copy(k[0], r);
		for (int i = 1; i <= k.length - 1; i++) {
			FieldMath.doublePoint(r);
			FieldMath.copy(k[i], r);
		}
		return k;
	}
	
	private static TablePoint[] computeTables(int m, int n, int k) throws AuthException {
		if (m < 1 || n < 1 || k < 1 || m*n*k < 446) {
			return null;
		}
		ProjectivePoint h = new ProjectivePoint();
		ProjectivePoint e = new ProjectivePoint();
		CachedPoint t = new CachedPoint();
		int[] temp1 = new int[16];
		if (parameterSet == null) {
			initParameterSet();
		}
		FieldMath.copy(h, interpolationSource); 
		// Row entries come from n points spaced k doublings apart; hi[j] keeps twice the j-th
		// spaced point, so adding or subtracting it flips that point's sign in the running sum e.
		CachedPoint[] hi = new CachedPoint[n - 1];
		for (int i = 0; i < hi.length; i++) {
			hi[i] = new CachedPoint();
		}
		int[][] fHati = new int[m << n - 1][];
		int[][] fHati2 = new int[m << n - 1][];//inverse of fHati
		TablePoint[] fi = new TablePoint[m << n - 1];
		for (int i = 0; i < fi.length; i++) {
			fi[i] = new TablePoint();
		}
		for (int i = 0; i < fHati.length; i++) {
			fHati[i] = new int[16];
			fHati2[i] = new int[16];
		}
		int[] mi = new int[28];
		int allOnes;
		int offset;
		int[] m_w;
		int bigM = m * n * k;
		// The 446 minimum guarantees at least 446 / 32 + 1 = 14 words, the 14 that are copied into
		// mi below.
		int wLen = bigM / 32 + 1;
		if (wLen < 14) {
			throw new AuthException("Should not happen.");
		}
		m_w = new int[wLen];
		allOnes = -1;
		for (int i = 0; i < wLen; i++) {
			m_w[i] = allOnes;
		}
		// Adds 1 << (bigM % 32) to the all-ones top word through a long; with bigM = 448 that is
		// 0xFFFFFFFF + 1, which the int cast wraps to 0.
		m_w[wLen - 1] = (int)((m_w[wLen - 1] & 0x00000000ffffffffL) +
					(1 << bigM % 32 & 0x00000000ffffffffL));
		FieldMath.reduce(m_w, wLen, 0, parameterSet);
		// The parity of the reduced low word chooses which 14-word half of mi receives m_w;
		// fillComplement writes the other half.
		offset = 14 * (m_w[0] & 1);
		int inv2 = 14 * (~m_w[0] & 1);
		for (int i = 0; i <= 13; i++) {
			mi[offset + i] = m_w[i];
		}
		FieldMath.fillComplement(mi, inv2, m_w, 14, parameterSet.wordBits, parameterSet.modulusWords, -1);

		if (parameterSet.topBit > 0) {
			mi[inv2 + parameterSet.wordCount - 1] = (int)((mi[inv2 + parameterSet.wordCount - 1] & 0x00000000ffffffffL) + 
						(1 << parameterSet.topBit & 0x00000000ffffffffL));
		}
		fieldElements = mi;
		for (int i = 0; i <= m - 1; i++) {
			for (int j = 0; j <= n - 1; j++) {
				if (j > 0) {
					FieldMath.toCached(t, h);
					FieldMath.add(e, t);
				} else {
					FieldMath.copy(e, h);
				}
				if (j != n - 1 || i != m - 1) {
					FieldMath.doublePoint(h);
					if (j < n - 1) {
						FieldMath.toCached(hi[j], h);
					}
					int s1 = 0;
					while (s1 <= k - 2) {
						FieldMath.doublePoint(h);
						s1++;
					}
				}
				else {
					break;
				}
			}
			// walk the Gray code sequence, adding or subtracting one stored point per step
			int ai = 0;
			int a1 = 0;
			int a2 = 0;
			int b1 = 0;
			while (true) {
				a1 = ai ^ (ai >>> 1);
				// Row i fills indices i·2^(n-1) through (i+1)·2^(n-1) - 1; with n = 4, row 0
				// stores the all-positive sum (Gray code 0) at index 7 and row 1 uses 8 to 15.
				int a2n = (((i + 1) << n - 1) - 1) ^ a1;
				FieldMath.toCached(t, e);
				FieldMath.storeCoordinates(fi[a2n], t.coordinates);
				FieldMath.copy(fHati[a2n], t.z);
				if (ai >= (1 << n - 1) - 1) {
					break;
				}
				a2 = ai + 1;
				// Consecutive Gray codes differ in one bit, whose position becomes b1; ai = 1
				// gives codes 1 and 3, so b1 = 1, and since bit 1 of code 1 is clear, hi[1] is
				// subtracted, making a set bit mean a negated term.
				int changedBit = (a2 ^ (a2 >>> 1)) ^ a1;
				b1 = 0;
				while (changedBit > 1) {
					changedBit = changedBit >>> 1;
					b1 += 1;
				}
				if ((a1 & (1 << b1)) > 0) {
					FieldMath.add(e, hi[b1]);
				}
				else {
					FieldMath.subtract(e, hi[b1]);
				}
				ai++;
			}
		}
		// normalize each table entry by the inverse of its denominator
		FieldMath.batchInvert(fHati2, fHati, m << n - 1);
		for (int i = 0; i <= (m << n - 1) - 1; i++) {
			FieldMath.multiply(temp1, fi[i].u, fHati2[i]);
			FieldMath.normalize(temp1);
			FieldMath.copy(fi[i].u, temp1);
			FieldMath.multiply(temp1, fi[i].v, fHati2[i]);
			FieldMath.normalize(temp1);
			FieldMath.copy(fi[i].v, temp1);
			FieldMath.multiply(temp1, fi[i].w, fHati2[i]);
			FieldMath.normalize(temp1);
			FieldMath.copy(fi[i].w, temp1);
		}
		if (FieldMath.zeroFlag(fHati2[0]) != 0) {
			throw new AuthException("Should not happen.");
		}
		return fi;
	}

	public static void initParameterSet() {
		if (parameterSet == null) {
			int g = 14;
			int wordsize = 30;
			int mSize = moduli.length;
			parameterSet = new ModulusParams(g, wordsize, mSize, moduli);
		}
	}

}
