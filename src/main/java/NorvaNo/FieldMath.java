package NorvaNo;

import java.math.BigInteger;

/**
 * Arithmetic of the Ed448 curve x^2 + y^2 = 1 + d x^2 y^2 (d = -39081) over the field of
 * p = 2^448 - 2^224 - 1, for the precomputed tables of FieldTables: field elements in 16 limbs of
 * 28 bits (kept reduced below p), point formats and conversions, doubling and addition (the
 * extended-coordinate formulas of Hisil, Wong, Carter and Dawson), batch inversion, and the
 * reduction of multi-word scalars modulo a ModulusParams prime.
 */
final class FieldMath {

	private static final int LIMBS = 16;
	private static final int LIMB_BITS = 28;
	/**
	 * 16 limbs of 28 bits give exactly 448 bits; the mask is 0x0FFFFFFF.
	 */
	private static final int LIMB_MASK = (1 << LIMB_BITS) - 1;

	private static final BigInteger P = BigInteger.ONE.shiftLeft(448)
			.subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);
	/**
	 * -39081 taken modulo p.
	 */
	private static final BigInteger D = P.subtract(BigInteger.valueOf(39081));
	/**
	 * p is 3 mod 4, so v^((p+1)/4) is a square root of v whenever v has one; toAffine checks the
	 * result.
	 */
	private static final BigInteger SQRT_EXPONENT = P.add(BigInteger.ONE).shiftRight(2);
	private static final BigInteger TWO = BigInteger.valueOf(2);

	/** The base point of RFC 8032 in its encoding. */
	private static final String BASE_POINT =
			"14fa30f25b790898adc8d74e2c13bdfdc4397ce61cffd33ad7c2a0051e9c78874098a36c7373ea4b62c7c9563720768824bcb66e71463f6900";

	private FieldMath() {
	}

	// ---- field elements ----

	static BigInteger value(int[] limbs) {
		BigInteger v = BigInteger.ZERO;
		for (int i = LIMBS - 1; i >= 0; i--) {
			// Limb 0 is the least significant. The final mod p accepts limbs that are not reduced.
			v = v.shiftLeft(LIMB_BITS).add(BigInteger.valueOf(limbs[i]));
		}
		return v.mod(P);
	}

	static void store(int[] limbs, BigInteger v) {
		BigInteger r = v.mod(P);
		for (int i = 0; i < LIMBS; i++) {
			// intValue keeps the low 32 bits, and the mask keeps the low 28.
			limbs[i] = r.intValue() & LIMB_MASK;
			r = r.shiftRight(LIMB_BITS);
		}
	}

	public static void copy(int[] out, int[] a) {
		System.arraycopy(a, 0, out, 0, LIMBS);
	}

	public static void multiply(int[] out, int[] a, int[] b) {
		store(out, value(a).multiply(value(b)));
	}

	/** Brings the element to its canonical form, below p. */
	public static void normalize(int[] a) {
		store(a, value(a));
	}

	/** All ones (-1) when the element is zero, else 0. */
	public static int zeroFlag(int[] a) {
		// -1 is all ones, so the result can be used as a bit mask.
		return value(a).signum() == 0 ? -1 : 0;
	}

	/**
	 * Sets out[i] to the inverse of in[i] for the first n elements with one inversion (Montgomery's
	 * trick). If any element is zero, all results are zero.
	 */
	public static void batchInvert(int[][] out, int[][] in, int n) {
		BigInteger[] prefix = new BigInteger[n];
		BigInteger acc = BigInteger.ONE;
		for (int i = 0; i < n; i++) {
			// prefix[i] is the product of in[0] to in[i-1].
			prefix[i] = acc;
			acc = acc.multiply(value(in[i])).mod(P);
		}
		if (acc.signum() == 0) {
			for (int i = 0; i < n; i++) {
				store(out[i], BigInteger.ZERO);
			}
			return;
		}
		BigInteger inverse = acc.modInverse(P);
		for (int i = n - 1; i >= 0; i--) {
			// The value is read before out[i] is written, so out may be the same array as in. With
			// n = 2 and inputs a and b, inverse starts as 1/(ab); out[1] = a/(ab) = 1/b, inverse
			// becomes 1/a, and out[0] = 1/a.
			BigInteger vi = value(in[i]);
			store(out[i], inverse.multiply(prefix[i]));
			inverse = inverse.multiply(vi).mod(P);
		}
	}

	// ---- points ----

	public static void loadBasePoint(RawPoint out) {
		byte[] b = ByteUtils.decode(8, BASE_POINT.getBytes());
		System.arraycopy(b, 0, out.encoded, 0, out.encoded.length);
	}

	/** Decodes the point: y, and x from x^2 = (y^2 - 1) / (d y^2 - 1) with the encoded sign. */
	public static void toAffine(AffinePoint out, RawPoint in) throws AuthException {
		byte[] e = in.encoded;
		// The encoding is 57 little-endian bytes: y fills bytes 0 to 55, and byte 56 holds only
		// the sign of x in its top bit.
		if ((e[56] & 0x7F) != 0) {
			throw new AuthException("Invalid point encoding.");
		}
		byte[] big = new byte[56];
		// The bytes are reversed because BigInteger reads big-endian.
		for (int i = 0; i < 56; i++) {
			big[i] = e[55 - i];
		}
		BigInteger y = new BigInteger(1, big);
		// Only the canonical y, below p, is accepted.
		if (y.compareTo(P) >= 0) {
			throw new AuthException("Invalid point encoding.");
		}
		BigInteger y2 = y.multiply(y).mod(P);
		BigInteger u = y2.subtract(BigInteger.ONE).mod(P);
		BigInteger v = D.multiply(y2).subtract(BigInteger.ONE).mod(P);
		BigInteger x2 = u.multiply(v.modInverse(P)).mod(P);
		BigInteger x = x2.modPow(SQRT_EXPONENT, P);
		if (!x.multiply(x).mod(P).equals(x2)) {
			throw new AuthException("The encoded point is not on the curve.");
		}
		int sign = (e[56] >> 7) & 1;
		// The sign bit picks the root whose lowest bit matches; the other root is p - x.
		if (x.testBit(0) != (sign == 1)) {
			x = P.subtract(x).mod(P);
		}
		store(out.x, x);
		store(out.y, y);
	}

	public static void toProjective(ProjectivePoint out, AffinePoint in) {
		copy(out.x, in.x);
		copy(out.y, in.y);
		store(out.z, BigInteger.ONE);
		// Extended coordinates keep T = XY/Z; here Z = 1, so T = xy.
		multiply(out.t, in.x, in.y);
	}

	public static void copy(AffinePoint out, AffinePoint in) {
		copy(out.x, in.x);
		copy(out.y, in.y);
	}

	public static void copy(ProjectivePoint out, ProjectivePoint in) {
		copy(out.x, in.x);
		copy(out.y, in.y);
		copy(out.z, in.z);
		copy(out.t, in.t);
	}

	/** Doubles the affine point: x' = 2xy / (x^2 + y^2), y' = (y^2 - x^2) / (2 - x^2 - y^2). */
	public static void doublePoint(AffinePoint p) {
		BigInteger x = value(p.x);
		BigInteger y = value(p.y);
		BigInteger xx = x.multiply(x).mod(P);
		BigInteger yy = y.multiply(y).mod(P);
		BigInteger sum = xx.add(yy).mod(P);
		BigInteger nx = TWO.multiply(x).multiply(y).multiply(sum.modInverse(P));
		BigInteger ny = yy.subtract(xx).multiply(TWO.subtract(sum).mod(P).modInverse(P));
		store(p.x, nx);
		store(p.y, ny);
	}

	/** Doubles the point in place. */
	public static void doublePoint(ProjectivePoint p) {
		BigInteger x = value(p.x);
		BigInteger y = value(p.y);
		BigInteger z = value(p.z);
		BigInteger a = x.multiply(x).mod(P);
		BigInteger b = y.multiply(y).mod(P);
		BigInteger c = TWO.multiply(z).multiply(z).mod(P);
		BigInteger xy = x.add(y);
		// E = (x+y)^2 - x^2 - y^2 = 2xy.
		BigInteger e = xy.multiply(xy).subtract(a).subtract(b).mod(P);
		BigInteger g = a.add(b).mod(P);
		BigInteger f = g.subtract(c).mod(P);
		BigInteger h = a.subtract(b).mod(P);
		// X = EF, Y = GH, T = EH, Z = FG keep XY = ZT.
		store(p.x, e.multiply(f));
		store(p.y, g.multiply(h));
		store(p.t, e.multiply(h));
		store(p.z, f.multiply(g));
	}

	/** The point as (X, Y, d*T) over Z, ready to be added. */
	public static void toCached(CachedPoint out, ProjectivePoint in) {
		copy(out.coordinates.u, in.x);
		copy(out.coordinates.v, in.y);
		// Storing d*T saves one multiplication in every addition with this point.
		store(out.coordinates.w, D.multiply(value(in.t)));
		copy(out.z, in.z);
	}

	public static void storeCoordinates(TablePoint out, TablePoint in) {
		copy(out.u, in.u);
		copy(out.v, in.v);
		copy(out.w, in.w);
	}

	/** p += q. */
	public static void add(ProjectivePoint p, CachedPoint q) {
		addSigned(p, q, false);
	}

	/** p -= q. */
	public static void subtract(ProjectivePoint p, CachedPoint q) {
		addSigned(p, q, true);
	}

	private static void addSigned(ProjectivePoint p, CachedPoint q, boolean negate) {
		BigInteger x1 = value(p.x);
		BigInteger y1 = value(p.y);
		BigInteger z1 = value(p.z);
		BigInteger t1 = value(p.t);
		BigInteger x2 = value(q.coordinates.u);
		BigInteger y2 = value(q.coordinates.v);
		BigInteger dt2 = value(q.coordinates.w);
		BigInteger z2 = value(q.z);
		if (negate) {
			// -(x, y) = (-x, y), so X and T change sign.
			x2 = P.subtract(x2);
			dt2 = P.subtract(dt2);
		}
		BigInteger a = x1.multiply(x2).mod(P);
		BigInteger b = y1.multiply(y2).mod(P);
		BigInteger c = t1.multiply(dt2).mod(P);
		BigInteger dd = z1.multiply(z2).mod(P);
		BigInteger e = x1.add(y1).multiply(x2.add(y2)).subtract(a).subtract(b).mod(P);
		BigInteger f = dd.subtract(c).mod(P);
		BigInteger g = dd.add(c).mod(P);
		// H = B - A, since the curve coefficient of x^2 is 1.
		BigInteger h = b.subtract(a).mod(P);
		store(p.x, e.multiply(f));
		store(p.y, g.multiply(h));
		store(p.t, e.multiply(h));
		store(p.z, f.multiply(g));
	}

	// ---- multi-word scalars ----

	/**
	 * Reduces the number in the first length words of a (little-endian, plus carry as one more word
	 * on top) modulo the prime; the result fills a's first wordCount words and the rest become 0.
	 */
	public static void reduce(int[] a, int length, int carry, ModulusParams prime) {
		// The carry becomes the most significant word, above the length words of a.
		BigInteger v = BigInteger.valueOf(carry & 0xFFFFFFFFL);
		for (int i = length - 1; i >= 0; i--) {
			v = v.shiftLeft(32).or(BigInteger.valueOf(a[i] & 0xFFFFFFFFL));
		}
		// The prime is 2^(32*(wordCount-1)+topBit) minus the number in the first modulusWords
		// words of wordBits.
		BigInteger q = BigInteger.ONE.shiftLeft(32 * (prime.wordCount - 1) + prime.topBit)
				.subtract(words(prime.wordBits, prime.modulusWords));
		BigInteger r = v.mod(q);
		// The remainder is below the prime, so it fits in the words being written.
		for (int i = 0; i < length; i++) {
			a[i] = r.intValue();
			r = r.shiftRight(32);
		}
	}

	/**
	 * out[outOffset ...] = a - (c & mask) over aWords words (c has cWords), with the borrow carried
	 * word by word; returns the final borrow (0 or -1).
	 */
	public static int fillComplement(int[] out, int outOffset, int[] a, int aWords, int[] c, int cWords, int mask) {
		long carry = 0;
		for (int i = 0; i < aWords; i++) {
			// Words of c beyond cWords count as zero. A mask of -1 subtracts c, and 0 copies a.
			long sub = i < cWords ? (c[i] & mask) & 0xFFFFFFFFL : 0;
			carry += (a[i] & 0xFFFFFFFFL) - sub;
			out[outOffset + i] = (int) carry;
			// An arithmetic shift keeps a borrow as -1. For example, 0 - 1 writes 0xFFFFFFFF and
			// leaves carry at -1.
			carry >>= 32;
		}
		return (int) carry;
	}

	private static BigInteger words(int[] w, int count) {
		BigInteger v = BigInteger.ZERO;
		for (int i = count - 1; i >= 0; i--) {
			v = v.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xFFFFFFFFL));
		}
		return v;
	}
}
