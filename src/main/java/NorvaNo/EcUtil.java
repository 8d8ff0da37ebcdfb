/*
 * Maps EcPoint curve ids to JDK algorithm names, generates key pairs and runs key agreement.
 * createPoint fills a new EcPoint with the generated public value and keeps the private key on it.
 * calculateSecret later rebuilds the peer's public key from that same layout, so both must agree:
 * big-endian field-sized x and y for the P curves, and the little-endian u encoding for X25519 and
 * X448.
 */
package NorvaNo;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Key pairs and ECDH / X25519 / X448 shared secrets for EcPoint, through the JDK's providers.
 */
final class EcUtil {

    private EcUtil() {
    }

    /**
     * Ids 3 and 5 both map to X25519 and ids 4 and 6 to X448, matching EcPoint.fieldLength; any
     * other id throws.
     */
    private static String curveName(int curveId) {
        switch (curveId) {
        case 0:
            return "secp256r1";
        case 1:
            return "secp384r1";
        case 2:
            return "secp521r1";
        case 3:
        case 5:
            return "X25519";
        case 4:
        case 6:
            return "X448";
        default:
            throw new ZlibFormatException("Unknown ECC curve algorithm.");
        }
    }

    /** A new key pair on the curve, as a point holding its private key. */
    static EcPoint createPoint(int curveId) throws AuthException {
        EcPoint point = new EcPoint();
        point.curveId = curveId;
        try {
            KeyPair pair;
            if (EcPoint.isMontgomery(curveId)) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("XDH");
                g.initialize(new NamedParameterSpec(curveName(curveId)));
                pair = g.generateKeyPair();
                // getU gives u as a number. toFixed pads it to 32 or 56 big-endian bytes and
                // reverse turns that into the little-endian encoding, so a u of 9 on X25519 ends
                // as 09 followed by 31 zero bytes.
                BigInteger u = ((XECPublicKey) pair.getPublic()).getU();
                point.encoding = reverse(EcPoint.toFixed(u, EcPoint.fieldLength(curveId)));
            } else {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec(curveName(curveId)));
                pair = g.generateKeyPair();
                ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
                // toFixed sizes the affine coordinates to the field length. A P-256 x with its top
                // bit set comes from toByteArray as 33 bytes with a leading sign byte and keeps
                // only the last 32, while a short P-521 x is zero-padded to 66.
                int n = EcPoint.fieldLength(curveId);
                point.bytes = EcPoint.toFixed(w.getAffineX(), n);
                point.y = EcPoint.toFixed(w.getAffineY(), n);
            }
            point.privateKey = pair.getPrivate();
        } catch (GeneralSecurityException e) {
            throw new AuthException("Cannot make an ECC key: " + ZlibFormatException.describe(e));
        }
        return point;
    }

    /** The shared secret of the local point's private key and the peer's public value. */
    static byte[] calculateSecret(EcPoint local, EcPoint peer) {
        // Only a point made by createPoint, or copied with its private key, can serve as the local
        // side.
        if (local == null || local.privateKey == null) {
            throw new ZlibFormatException("The local ECC key is not set.");
        }
        try {
            boolean xdh = EcPoint.isMontgomery(local.curveId);
            KeyAgreement agreement = KeyAgreement.getInstance(xdh ? "XDH" : "ECDH");
            agreement.init(local.privateKey);
            // The peer's key is rebuilt on the local point's curve and the peer's own curveId is
            // not read, so both points must be on the same curve.
            agreement.doPhase(publicKey(local.curveId, peer), true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new ZlibFormatException("ECC key agreement failed: " + ZlibFormatException.describe(e));
        }
    }

    private static PublicKey publicKey(int curveId, EcPoint peer) throws GeneralSecurityException {
        if (EcPoint.isMontgomery(curveId)) {
            // The encoding is reversed back to big-endian and read as unsigned, undoing what
            // createPoint did.
            BigInteger u = new BigInteger(1, reverse(peer.encoding));
            return KeyFactory.getInstance("XDH").generatePublic(
                    new XECPublicKeySpec(new NamedParameterSpec(curveName(curveId)), u));
        }
        // ECPublicKeySpec needs the curve's full parameters, and AlgorithmParameters supplies them
        // from the curve name.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(curveName(curveId)));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        // Signum 1 keeps a coordinate whose top bit is set from being read as negative.
        ECPoint w = new ECPoint(new BigInteger(1, peer.bytes), new BigInteger(1, peer.y));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec));
    }

    /**
     * Returns a new array and leaves the input unchanged; the input must not be null.
     */
    private static byte[] reverse(byte[] b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = b[b.length - 1 - i];
        }
        return out;
    }
}
