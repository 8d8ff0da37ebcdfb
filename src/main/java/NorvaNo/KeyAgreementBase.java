package NorvaNo;

import java.math.BigInteger;

/**
 * A key agreement: each side makes a key pair, they swap public values, and each computes the
 * same shared secret from its private key and the peer's public value.
 */
abstract class KeyAgreementBase {

    /** Bits of the shared secret. */
    protected int secretBits;

    /** The TLS named-group id of the curve, when one was named. */
    protected int namedCurveId;

    public abstract byte[] getPublicValue();

    public abstract byte[] getPublicKey();

    public abstract void setPrivateValue(BigInteger privateValue);

    public abstract void setPublicValue(BigInteger publicValue);

    public abstract void reset();

    /** Chooses the curve (or group) and makes the local key pair. */
    public abstract void setCurve(int id) throws AuthException;

    /**
     * The peer's public value must be set before the shared secret can be computed.
     */
    public abstract void setPeerValue(byte[] peerValue);

    public abstract byte[] calculateSecret();

    public abstract byte[] getSharedSecret();
}
