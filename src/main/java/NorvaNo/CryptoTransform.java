package NorvaNo;

/**
 * One direction of a symmetric cipher set up with its key, IV, mode and padding: data goes through
 * transform in pieces, and transformFinal ends the message (padding or unpadding it) and makes
 * the transform ready for the next message.
 */
public interface CryptoTransform {

  /**
   * Transforms len bytes of input into out at outOff; returns the bytes written, which may be
   * fewer than given while a partial block (or, when decrypting with padding, the last block) is
   * held back.
   */
  int transform(byte[] in, int off, int len, byte[] out, int outOff) throws AuthException;

  /** Transforms the rest of the message, with len more bytes of input, and returns the output. */
  byte[] transformFinal(byte[] in, int off, int len) throws AuthException;
}
