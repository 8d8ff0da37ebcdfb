package NorvaNo;

/**
 * XXTEA decryption (128-bit key, blocks of two or more 32-bit words) in the given mode and
 * padding.
 */
class DecryptTransform extends EncryptTransform {

  /**
   * @param blockSize    the block size in bytes
   * @param feedbackSize the feedback segment in bits (OFB, CFB)
   */
  DecryptTransform(byte[] key, byte[] iv, int mode, int padding, int blockSize, int feedbackSize)
      throws AuthException {
    // The last argument 1 is the only difference from an EncryptTransform built with the same
    // arguments.
    super(key, iv, mode, padding, blockSize, feedbackSize, 1);
  }
}
