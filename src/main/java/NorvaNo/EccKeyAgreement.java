/*
 * Performs an elliptic-curve key agreement between a local EcPoint and a peer EcPoint, and the
 * peer point's curveId also chooses the curve for the local key. Callers set the curve first
 * through setCurveId, setNamedCurve or setPeerKey, which create the peer point when it is missing,
 * before setCurve or deriveLocalKey reads it. calculateSecret passes both points to EcUtil, and
 * static helpers convert curve ids between the native numbering and the TLS numbering.
 */
package NorvaNo;

import java.math.BigInteger;

class EccKeyAgreement extends KeyAgreementBase {

    private EcPoint localKey = null;
    private EcPoint peerKey = null;

    @Override
    public byte[] getPublicValue() {
        if (localKey.hasEncoding()) {
            return localKey.encoding;
        }
        return localKey.getEncoding(false);
    }

    @Override
    public byte[] getPublicKey() {
        return getPublicValue();
    }

    @Override
    public void setPrivateValue(BigInteger privateValue) {
    }

    @Override
    public void setPublicValue(BigInteger publicValue) {
    }

    @Override
    public void reset() {

    }

    /**
     * The id is not read; the curve comes from peerKey, which must already exist.
     */
    @Override
    public void setCurve(int id) throws AuthException {
        deriveLocalKey();
    }

    @Override
    public byte[] calculateSecret() {
        return EcUtil.calculateSecret(localKey, peerKey);
    }

    @Override
    public byte[] getSharedSecret() {
        return calculateSecret();
    }

    public void deriveLocalKey() throws AuthException {
        localKey = EcUtil.createPoint(peerKey.curveId);
    }

    public void setLocalKey(EcPoint keyPoint) {
        localKey = keyPoint;
    }

    /**
     * An encoded peer point takes the raw bytes as its encoding, so 32 bytes give secretBits 256;
     * otherwise setBytes parses them and secretBits follows the stored bytes, or is 0 when none
     * are kept.
     */
    @Override
    public void setPeerValue(byte[] peerValue) {
        if (peerKey.hasEncoding()) {
            peerKey.encoding = peerValue;
            this.secretBits = peerValue.length * 8;
            return;
        }
        peerKey.setBytes(peerValue);
        this.secretBits = peerKey.bytes == null ? 0 : peerKey.bytes.length * 8;
    }

    public void setPeerKey(EcPoint keyPoint) {
        if (peerKey == null) {
            peerKey = new EcPoint();
        }
        peerKey.copyFrom(keyPoint, false);
        this.secretBits = peerKey.getBitLength();
    }

    public void setCurveId(int id) {
        if (peerKey == null) {
            peerKey = new EcPoint();
        }
        peerKey.curveId = id;
    }

    public void setNamedCurve(int namedCurve, boolean setNamedCurve) {
        setCurveId(fromTlsCurveId(namedCurve));
        if (setNamedCurve) {
            this.namedCurveId = namedCurve;
        }
    }

    public int getCurveId() {
        return toTlsCurveId(peerKey.curveId);
    }

    /**
     * Native ids 3 and 5 both give 29, and 4 and 6 both give 30; fromTlsCurveId maps back to 5 and
     * 6, so native 3 round-trips to 5.
     */
    public static int toTlsCurveId(int nativeCurveId) {
        switch (nativeCurveId) {
            case 0:
                return 23;
            case 1:
                return 24;
            case 2:
                return 25;
            case 3:
            case 5:
                return 29;
            case 4:
            case 6:
                return 30;
            default:
                throw new ZlibFormatException("Unknown ECC curve algorithm.");
        }
    }

    public static int fromTlsCurveId(int tlsCurveId) {
        switch (tlsCurveId) {
            case 23:
                return 0;
            case 24:
                return 1;
            case 25:
                return 2;
            case 29:
                return 5;
            case 30:
                return 6;
            default:
                throw new ZlibFormatException("Unknown TLS ECC curve id.");
        }
    }
}
