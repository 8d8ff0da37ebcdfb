package NorvaNo;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Arrays;

/**
 * A public key on an elliptic curve, with its private key when it is a local one. Curve ids: 0 P-256,
 * 1 P-384, 2 P-521 (points x, y; bytes holds x), 3 and 5 X25519, 4 and 6 X448 (the public value is
 * its encoding, the little-endian u coordinate).
 */
class EcPoint {

    /**
     * The default id 0 is P-256.
     */
    public int curveId = 0;
    /** The encoding of an X25519 or X448 public value. */
    public byte[] encoding = null;
    /** The x coordinate of a P-curve point, big-endian and field-sized. */
    public byte[] bytes = null;
    /** The y coordinate of a P-curve point. */
    byte[] y = null;
    /** The private key of a local point. */
    PrivateKey privateKey = null;

    /** True for the curves whose public value is an encoding (X25519, X448). */
    public boolean hasEncoding() {
        return isMontgomery(curveId);
    }

    static boolean isMontgomery(int curveId) {
        // Ids 3 to 6 hold an encoding; all other ids hold x and y.
        return curveId >= 3 && curveId <= 6;
    }

    /** Bytes of a field element (and of the shared secret) on the curve. */
    static int fieldLength(int curveId) {
        switch (curveId) {
        case 0:
            return 32;
        case 1:
            return 48;
        case 2:
            // P-521 needs 66 bytes, since 521 bits round up to 66 bytes.
            return 66;
        case 3:
        case 5:
            return 32;
        case 4:
        case 6:
            return 56;
        default:
            throw new ZlibFormatException("Unknown ECC curve algorithm.");
        }
    }

    /**
     * The point in SEC 1 form: 04 x y, or, compressed, 02 or 03 (the parity of y) and x. For
     * X25519 and X448 it is the encoding.
     */
    public byte[] getEncoding(boolean compressed) {
        if (hasEncoding()) {
            // A copy is returned, so callers cannot change the stored value. It is null while
            // unset.
            return encoding == null ? null : encoding.clone();
        }
        int n = fieldLength(curveId);
        if (compressed) {
            byte[] out = new byte[1 + n];
            // The last byte of big-endian y holds its parity. A negative odd byte gives -1, which
            // is still not 0. For P-256 the result is 33 bytes, or 65 when uncompressed.
            out[0] = (byte) (y[n - 1] % 2 == 0 ? 2 : 3);
            System.arraycopy(bytes, 0, out, 1, n);
            return out;
        }
        byte[] out = new byte[1 + 2 * n];
        out[0] = 4;
        System.arraycopy(bytes, 0, out, 1, n);
        System.arraycopy(y, 0, out, 1 + n, n);
        return out;
    }

    /** Sets the point from its uncompressed SEC 1 form (04 x y). */
    public void setBytes(byte[] value) {
        int n = fieldLength(curveId);
        // Only the uncompressed form is accepted, and curveId must be set first: 65 bytes for
        // P-256, 97 for P-384, 133 for P-521.
        if (value == null || value.length != 1 + 2 * n || value[0] != 4) {
            throw new ZlibFormatException("Invalid EC point encoding.");
        }
        bytes = Arrays.copyOfRange(value, 1, 1 + n);
        y = Arrays.copyOfRange(value, 1 + n, 1 + 2 * n);
    }

    /** Takes the other point's curve and public value, and its private key when withPrivate. */
    public void copyFrom(EcPoint other, boolean withPrivate) {
        curveId = other.curveId;
        encoding = other.encoding == null ? null : other.encoding.clone();
        bytes = other.bytes == null ? null : other.bytes.clone();
        y = other.y == null ? null : other.y.clone();
        // The private key is shared, not copied. Without withPrivate it is cleared.
        privateKey = withPrivate ? other.privateKey : null;
    }

    /** Bits of the shared secret on this point's curve. */
    public int getBitLength() {
        // P-521 gives 528, not 521.
        return fieldLength(curveId) * 8;
    }

    /**
     * Pads on the left with zeros and keeps the low length bytes. This drops the sign byte
     * toByteArray adds when the top bit is set, as with 33 bytes for a 32-byte x.
     */
    static byte[] toFixed(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
        return out;
    }
}
